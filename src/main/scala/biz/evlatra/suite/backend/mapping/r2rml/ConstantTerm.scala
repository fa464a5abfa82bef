/*
 * Declares the memberless trait ConstantTerm; R2RMLSerializerJSON supplies its JSON codec.
 */
package biz.evlatra.suite.backend.mapping.r2rml

trait ConstantTerm
