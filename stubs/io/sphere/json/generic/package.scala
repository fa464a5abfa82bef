// A stand-in for sphere-json's io.sphere.json.generic: codecs of case classes, type switches and
// enumerations, written on json4s.
package io.sphere.json

import scala.reflect.{ClassTag, classTag}
import scala.reflect.runtime.universe._
import cats.data.Validated.{invalidNel, valid}
import cats.implicits._
import org.json4s._

package object generic {

  // A product writes its fields by name; a field written as JNothing (None) is left out
  private abstract class ProductJSON[T <: Product : TypeTag](codecs: JSON[_]*) extends JSON[T] {
    private val names: List[String] = typeOf[T].decls.collectFirst {
      case m: MethodSymbol if m.isPrimaryConstructor => m.paramLists.head.map(_.name.decodedName.toString)
    }.get

    def write(value: T): JValue =
      JObject(names.zip(value.productIterator.toList).zip(codecs).map {
        case ((name, v), codec) => name -> codec.asInstanceOf[JSON[Any]].write(v)
      }.filterNot(_._2 == JNothing))

    protected def field[A](jval: JValue, i: Int)(implicit json: JSON[A]): JValidation[A] = jval match {
      case o: JObject => json.read(o.obj.find(_._1 == names(i)).map(_._2).getOrElse(JNothing))
      case other => invalidNel(s"JSON object expected, got $other")
    }
  }

  /**
   * Only arities 1 to 4 and 8 exist in this stub; sphere-json defines jsonProduct for many more
   * field counts.
   */
  def jsonProduct[T <: Product : TypeTag, A1](construct: A1 => T)(implicit a1: JSON[A1]): JSON[T] =
    new ProductJSON[T](a1) {
      def read(j: JValue) = field(j, 0)(a1).map(construct)
    }

  def jsonProduct[T <: Product : TypeTag, A1, A2](construct: (A1, A2) => T)(implicit a1: JSON[A1], a2: JSON[A2]): JSON[T] =
    new ProductJSON[T](a1, a2) {
      def read(j: JValue) = (field(j, 0)(a1), field(j, 1)(a2)).mapN(construct)
    }

  def jsonProduct[T <: Product : TypeTag, A1, A2, A3](construct: (A1, A2, A3) => T)(implicit a1: JSON[A1], a2: JSON[A2], a3: JSON[A3]): JSON[T] =
    new ProductJSON[T](a1, a2, a3) {
      def read(j: JValue) = (field(j, 0)(a1), field(j, 1)(a2), field(j, 2)(a3)).mapN(construct)
    }

  def jsonProduct[T <: Product : TypeTag, A1, A2, A3, A4](construct: (A1, A2, A3, A4) => T)(implicit a1: JSON[A1], a2: JSON[A2], a3: JSON[A3], a4: JSON[A4]): JSON[T] =
    new ProductJSON[T](a1, a2, a3, a4) {
      def read(j: JValue) = (field(j, 0)(a1), field(j, 1)(a2), field(j, 2)(a3), field(j, 3)(a4)).mapN(construct)
    }

  def jsonProduct[T <: Product : TypeTag, A1, A2, A3, A4, A5, A6, A7, A8](construct: (A1, A2, A3, A4, A5, A6, A7, A8) => T)(implicit a1: JSON[A1], a2: JSON[A2], a3: JSON[A3], a4: JSON[A4], a5: JSON[A5], a6: JSON[A6], a7: JSON[A7], a8: JSON[A8]): JSON[T] =
    new ProductJSON[T](a1, a2, a3, a4, a5, a6, a7, a8) {
      def read(j: JValue) = (field(j, 0)(a1), field(j, 1)(a2), field(j, 2)(a3), field(j, 3)(a4),
        field(j, 4)(a5), field(j, 5)(a6), field(j, 6)(a7), field(j, 7)(a8)).mapN(construct)
    }

  // A member is written with its own fields plus "type": its class name, by which it is read back
  private class TypeSwitchJSON[T](members: (ClassTag[_], JSON[_])*) extends JSON[T] {
    def write(value: T): JValue = members.find(_._1.runtimeClass.isInstance(value)) match {
      case Some((tag, json)) => json.asInstanceOf[JSON[T]].write(value) match {
        // The hint is always a "type" field holding the simple class name; sphere-json lets
        // @JSONTypeHintField and @JSONTypeHint change both.
        case JObject(fields) => JObject(fields :+ ("type" -> JString(tag.runtimeClass.getSimpleName)))
        case other => other
      }
      case None => throw new IllegalArgumentException(s"No JSON codec for ${value.getClass}")
    }

    def read(jval: JValue): JValidation[T] = jval \ "type" match {
      case JString(name) => members.find(_._1.runtimeClass.getSimpleName == name) match {
        case Some((_, json)) => json.asInstanceOf[JSON[T]].read(jval)
        case None => invalidNel(s"Unknown type $name")
      }
      case _ => invalidNel("JSON object with a type field expected")
    }
  }

  // Callers pass Nil: no members beyond the type parameters
  def jsonTypeSwitch[T, A1 <: T : JSON : ClassTag, A2 <: T : JSON : ClassTag](selectors: List[Nothing]): JSON[T] =
    // The selectors argument is ignored here, and only two, three or six members are supported,
    // unlike sphere-json.
    new TypeSwitchJSON[T](classTag[A1] -> implicitly[JSON[A1]], classTag[A2] -> implicitly[JSON[A2]])

  def jsonTypeSwitch[T, A1 <: T : JSON : ClassTag, A2 <: T : JSON : ClassTag, A3 <: T : JSON : ClassTag](selectors: List[Nothing]): JSON[T] =
    new TypeSwitchJSON[T](classTag[A1] -> implicitly[JSON[A1]], classTag[A2] -> implicitly[JSON[A2]], classTag[A3] -> implicitly[JSON[A3]])

  def jsonTypeSwitch[T, A1 <: T : JSON : ClassTag, A2 <: T : JSON : ClassTag, A3 <: T : JSON : ClassTag, A4 <: T : JSON : ClassTag, A5 <: T : JSON : ClassTag, A6 <: T : JSON : ClassTag](selectors: List[Nothing]): JSON[T] =
    new TypeSwitchJSON[T](classTag[A1] -> implicitly[JSON[A1]], classTag[A2] -> implicitly[JSON[A2]], classTag[A3] -> implicitly[JSON[A3]],
      classTag[A4] -> implicitly[JSON[A4]], classTag[A5] -> implicitly[JSON[A5]], classTag[A6] -> implicitly[JSON[A6]])

  // An enumeration value is written as its name
  def jsonEnum(e: Enumeration): JSON[e.Value] = new JSON[e.Value] {
    def write(value: e.Value): JValue = JString(value.toString)
    def read(jval: JValue): JValidation[e.Value] = jval match {
      case JString(s) => e.values.find(_.toString == s).map(valid).getOrElse(invalidNel(s"Unknown value $s of ${e}"))
      case other => invalidNel(s"JSON string expected, got $other")
    }
  }
}
