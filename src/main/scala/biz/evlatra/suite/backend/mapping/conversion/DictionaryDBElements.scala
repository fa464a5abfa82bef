/*
 * Pairs one database column name with a sequence of dictionary constants.
 */
package biz.evlatra.suite.backend.mapping.conversion

case class DictionaryDBElements(
    dbColumn: String,
    dbConstants: Seq[DictionaryDBConstant]
)
