/*
 * Records a named foreign key from source columns to an FKTarget.
 */
package biz.evlatra.suite.backend.view.ontopic

import biz.evlatra.suite.backend.db.metadata.FKTarget

case class LensForeignKey(name: String, from: Seq[String], to: FKTarget)
