/*
 * Encodes the three lens kinds to Ontop's lens JSON through one Encoder of the NamedLens trait.
 * Each concrete case class gets a derived encoder, and the shared encoder then adds a type field
 * and wraps the constraint lists.
 */
package biz.evlatra.suite.backend.view.conversion

import io.circe.{Encoder, Json, JsonObject}
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredEncoder

/**
 * A lens converted for Ontop: BasicLens, JoinLens or SQLLens.
 */
trait NamedLens {
  def name: Seq[String]
}

object NamedLens {
  import io.circe.generic.extras.auto._

  private implicit val configuration: Configuration = Configuration.default

  private val basicLensEncoder = deriveConfiguredEncoder[BasicLens]
  private val joinLensEncoder = deriveConfiguredEncoder[JoinLens]
  private val sqlLensEncoder = deriveConfiguredEncoder[SQLLens]

  /**
   * Fields whose array value is moved under an added key; a field that is absent or not an array
   * is left as it is.
   */
  private val constraintFields = Seq("uniqueConstraints", "otherFunctionalDependencies", "foreignKeys", "nonNullConstraints", "iriSafeConstraints")

  /**
   * Ontop's lens JSON: "type" names the lens kind, and each declared constraint list sits under
   * {"added": [...]}.
   */
  implicit val encodeNamedLens: Encoder[NamedLens] = Encoder.instance { lens =>
    val fields: JsonObject = lens match {
      case l: BasicLens => basicLensEncoder.encodeObject(l)
      case l: JoinLens => joinLensEncoder.encodeObject(l)
      case l: SQLLens => sqlLensEncoder.encodeObject(l)
    }
    // Example: a JoinLens whose uniqueConstraints is [u] encodes with "type": "JoinLens" and
    // "uniqueConstraints": {"added": [u]}.
    Json.fromJsonObject(constraintFields.foldLeft(fields.add("type", Json.fromString(lens.getClass.getSimpleName))) { (json, field) =>
      json(field).filter(_.isArray).map(added => json.add(field, Json.obj("added" -> added))).getOrElse(json)
    })
  }
}
