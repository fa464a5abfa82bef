/*
 * Message-less exception, told apart from other failures solely by its class.
 */
package biz.evlatra.suite.backend.mapping.conversion

class MetaPropertyException extends Exception
