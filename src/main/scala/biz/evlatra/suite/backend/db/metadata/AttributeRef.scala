package biz.evlatra.suite.backend.db.metadata

/** Reference to an attribute (column) by its name components */
case class AttributeRef(name: Seq[String]) extends QualifiedName
