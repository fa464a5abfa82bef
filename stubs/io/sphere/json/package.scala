// A stand-in for the sphere-json library (io.sphere.json), which is not served here: the part its
// callers use, written on json4s.
package io.sphere

import cats.data.ValidatedNel
import org.json4s.JValue
import org.json4s.jackson.JsonMethods.{compact, render}

package object json {
  type JValidation[A] = ValidatedNel[String, A]

  def toJValue[A](value: A)(implicit json: ToJSON[A]): JValue = json.write(value)

  def toJSON[A](value: A)(implicit json: ToJSON[A]): String = compact(render(toJValue(value)))
}
