/*
 * Circe codecs for the lens spec families, each built as a Family that dispatches on a "type"
 * field. Decoding reads that field and picks the member codec registered under the name. Encoding
 * takes the value's simple class name, encodes with that member's codec and adds the name as
 * "type". The codecs are lazy vals and Family takes its members by name, so codecs that refer to
 * one another can be built without ordering problems.
 */
package biz.evlatra.suite.backend.spec

import biz.evlatra.suite.backend.view.conversion._
import biz.evlatra.suite.backend.view.ontopic._
import io.circe.{Codec, Decoder, DecodingFailure, Encoder, HCursor, Json}
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.auto._
import io.circe.generic.extras.semiauto.deriveConfiguredCodec

/**
 * JSON of the lens specs. Their families are open traits, so each is read and written here with a
 * "type" field naming the member's class; the lens specs' earlier names (Basic/Join/SQLOntopicViewDefinition)
 * are read as well.
 */
object Compatibility {

  /**
   * Default configuration has no discriminator, so member codecs write only their own fields and
   * Family adds the type.
   */
  private implicit val configuration: Configuration = Configuration.default

  /**
   * Members are by-name and byName is lazy, so the list is evaluated only on first use, after any
   * family codec it refers to exists.
   */
  private final class Family[A](members: => Seq[(String, Codec.AsObject[_ <: A])]) extends Codec[A] {
    private lazy val byName = members.toMap

    override def apply(c: HCursor): Decoder.Result[A] =
      c.downField("type").as[String].flatMap { name =>
        // A missing "type" field fails in as[String]; a name with no registered member yields a
        // DecodingFailure at the cursor's history.
        byName.get(name).map(_.apply(c).map(a => a: A)).getOrElse(Left(DecodingFailure(s"Unknown type $name", c.history)))
      }

    override def apply(a: A): Json = {
      // The trailing $ is stripped so case objects such as NullValue match their key; the value's
      // class name must be one of the member keys.
      val name = a.getClass.getSimpleName.stripSuffix("$")
      // The cast is needed because members hold codecs of subtypes; "type" is added after the
      // member's own fields.
      Json.fromJsonObject(byName(name).asInstanceOf[Encoder.AsObject[A]].encodeObject(a).add("type", Json.fromString(name)))
    }
  }

  implicit lazy val conditionInputCodec: Codec[ConditionInput] = new Family[ConditionInput](Seq(
    "InputArgument" -> deriveConfiguredCodec[InputArgument.type],
    "Column" -> deriveConfiguredCodec[Column],
    "Constant" -> deriveConfiguredCodec[Constant],
    "NullValue" -> deriveConfiguredCodec[NullValue.type],
    "ConstantArray" -> deriveConfiguredCodec[ConstantArray],
    "SecondaryColumn" -> deriveConfiguredCodec[SecondaryColumn]))

  implicit lazy val conditionCodec: Codec[Condition] = new Family[Condition](Seq(
    "ValuesCondition" -> deriveConfiguredCodec[ValuesCondition],
    "ContainsCondition" -> deriveConfiguredCodec[ContainsCondition],
    "StartsWithCondition" -> deriveConfiguredCodec[StartsWithCondition],
    "EndsWithCondition" -> deriveConfiguredCodec[EndsWithCondition],
    "IsNullCondition" -> deriveConfiguredCodec[IsNullCondition],
    "CompositeCondition" -> deriveConfiguredCodec[CompositeCondition],
    "CustomCondition" -> deriveConfiguredCodec[CustomCondition]))

  /**
   * A def, so each use builds its own list; it is shared by the column transformation family and
   * the wider transformation family.
   */
  private def columnTransformations: Seq[(String, Codec.AsObject[_ <: ColumnTransformation])] = Seq(
    "Cast" -> deriveConfiguredCodec[Cast],
    "Concat" -> deriveConfiguredCodec[Concat],
    "Lowercase" -> deriveConfiguredCodec[Lowercase],
    "Uppercase" -> deriveConfiguredCodec[Uppercase],
    "Replace" -> deriveConfiguredCodec[Replace],
    "Nullify" -> deriveConfiguredCodec[Nullify],
    "IfThenElse" -> deriveConfiguredCodec[IfThenElse],
    "GeoToWellKnownText" -> deriveConfiguredCodec[GeoToWellKnownText])

  implicit lazy val columnTransformationCodec: Codec[ColumnTransformation] = new Family[ColumnTransformation](columnTransformations)

  /**
   * Transformation accepts every column transformation plus SQLExpression.
   */
  implicit lazy val transformationCodec: Codec[Transformation] = new Family[Transformation](
    columnTransformations :+ ("SQLExpression" -> deriveConfiguredCodec[SQLExpression]))

  /**
   * Both the current lens names and the earlier view definition names decode; encoding uses the
   * runtime class name, so each value is written under its own class's key.
   */
  implicit lazy val ontopicViewSpecCodec: Codec[OntopicViewSpec] = new Family[OntopicViewSpec](Seq(
    "OntopicBasicLens" -> deriveConfiguredCodec[OntopicBasicLens],
    "OntopicJoinLens" -> deriveConfiguredCodec[OntopicJoinLens],
    "OntopicSQLLens" -> deriveConfiguredCodec[OntopicSQLLens],
    "BasicOntopicViewDefinition" -> deriveConfiguredCodec[BasicOntopicViewDefinition],
    "JoinOntopicViewDefinition" -> deriveConfiguredCodec[JoinOntopicViewDefinition],
    "SQLOntopicViewDefinition" -> deriveConfiguredCodec[SQLOntopicViewDefinition]))
}
