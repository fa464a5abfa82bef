package biz.evlatra.suite.backend.view.conversion

/**
 * A step that builds its column's value from the input term.
 */
trait ColumnTransformation extends Transformation
