// A stand-in for sphere-json's ToJSON/JSON type classes and their instances, written on json4s.
package io.sphere.json

import cats.data.Validated.{invalidNel, valid}
import cats.implicits._
import org.json4s._
import shapeless.Lazy

trait ToJSON[A] {
  def write(value: A): JValue
}

trait JSON[A] extends ToJSON[A] {
  def read(jval: JValue): JValidation[A]
}

object JSON {
  /**
   * Only String has a codec in this stub; sphere-json also gives codecs for numbers, booleans and
   * other base types, and its errors are JSONError values, not plain strings.
   */
  implicit val stringJSON: JSON[String] = new JSON[String] {
    def write(value: String): JValue = JString(value)
    def read(jval: JValue): JValidation[String] = jval match {
      case JString(s) => valid(s)
      case other => invalidNel(s"JSON string expected, got $other")
    }
  }

  // Element codecs are resolved lazily: a codec may hold itself (term maps within term maps)
  implicit def optionJSON[A](implicit json: Lazy[JSON[A]]): JSON[Option[A]] = new JSON[Option[A]] {
    def write(value: Option[A]): JValue = value.map(json.value.write).getOrElse(JNothing)
    def read(jval: JValue): JValidation[Option[A]] = jval match {
      case JNothing | JNull => valid(None)
      case other => json.value.read(other).map(Some(_))
    }
  }

  implicit def seqJSON[A](implicit json: Lazy[JSON[A]]): JSON[Seq[A]] = new JSON[Seq[A]] {
    def write(value: Seq[A]): JValue = JArray(value.map(json.value.write).toList)
    def read(jval: JValue): JValidation[Seq[A]] = jval match {
      case JArray(values) => values.traverse(json.value.read).map(_.toSeq)
      case other => invalidNel(s"JSON array expected, got $other")
    }
  }

  implicit def mapJSON[A](implicit json: JSON[A]): JSON[Map[String, A]] = new JSON[Map[String, A]] {
    def write(value: Map[String, A]): JValue = JObject(value.toList.map { case (k, v) => k -> json.write(v) })
    def read(jval: JValue): JValidation[Map[String, A]] = jval match {
      case JObject(fields) => fields.traverse { case (k, v) => json.read(v).map(k -> _) }.map(_.toMap)
      case other => invalidNel(s"JSON object expected, got $other")
    }
  }
}
