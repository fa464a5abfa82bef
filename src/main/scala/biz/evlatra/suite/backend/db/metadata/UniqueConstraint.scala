package biz.evlatra.suite.backend.db.metadata

/** Unique constraint or primary key (PK = UC + NOT NULL) */
// XXX: rename to FunctionalDependency?
case class UniqueConstraint(val name: String,
                            val determinants: Seq[AttributeRef],
                            val isPrimaryKey: Boolean)
