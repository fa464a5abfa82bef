/*
 * Condition input pairing an optional column with the transformations applied to it.
 */
package biz.evlatra.suite.backend.view.conversion

case class SecondaryColumn(
  inputColumn: Option[String],
  transformations: Seq[ColumnTransformation]
) extends ConditionInput
