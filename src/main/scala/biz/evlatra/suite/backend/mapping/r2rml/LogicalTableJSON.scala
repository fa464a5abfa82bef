/*
 * Builds a JSON codec for LogicalTable that switches between BaseTable and R2RMLView, each derived
 * from its case-class apply.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json._
import io.sphere.json.generic._

object LogicalTableJSON {
  implicit val json: JSON[LogicalTable] = {
    implicit val baseTableJson: JSON[BaseTable] = jsonProduct(BaseTable.apply _)
    implicit val r2rmlViewJson: JSON[R2RMLView] = jsonProduct(R2RMLView.apply _)
    jsonTypeSwitch[LogicalTable, BaseTable, R2RMLView](Nil)
  }
}
