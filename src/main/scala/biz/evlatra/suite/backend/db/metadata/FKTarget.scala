package biz.evlatra.suite.backend.db.metadata

/** Foreign key target */
case class FKTarget(val relation: Seq[String],
                    val columns: Seq[String])
