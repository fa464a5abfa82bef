/*
 * Declares the memberless trait LogicalTable, which LogicalTableJSON encodes by type.
 */
package biz.evlatra.suite.backend.mapping.r2rml

trait LogicalTable
