package biz.evlatra.suite.backend.view.ontopic

/**
 * Declares no members of its own; everything comes from NamedLensDefinition.
 */
trait OntopicViewSpec extends NamedLensDefinition

object OntopicViewSpec {
  // read and written with a "type" field, wherever a lens spec is decoded or encoded
  implicit def ontopicViewSpecCodec: io.circe.Codec[OntopicViewSpec] = biz.evlatra.suite.backend.spec.Compatibility.ontopicViewSpecCodec
}
