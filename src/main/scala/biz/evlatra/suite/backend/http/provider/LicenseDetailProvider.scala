/*
 * Keeps license state in a Vert.x Context under the keys "error", "expiryDate", "licenseType",
 * "edition" and "licenseFormat". loadLicense, importLicense and checkAwsProductCode fill these
 * keys. enforceLicense reads them on each routed request and either passes the request on or
 * answers 402. The context field must be set before importLicense or enforceLicense runs;
 * setContext, loadLicense and checkAwsProductCode set it. The companion object sends name, owner,
 * expiry and edition as JSON.
 */
package biz.evlatra.suite.backend.http.provider

import java.io._
import java.util.Date

import biz.evlatra.suite.backend.http.KeyBytes
import io.circe.generic.auto._
import io.circe.syntax._
import io.vertx.scala.core.Context
import io.vertx.scala.core.http.HttpServerResponse
import io.vertx.scala.ext.web.RoutingContext
import javax0.license3j.License

import scala.util.Failure
import scala.util.Success
import scala.util.Try

object LicenseDetailProvider {
  /**
   * A null owner, expiry or edition becomes None through Option, so only a null name gives 500.
   */
  def sendLicenseType(response: HttpServerResponse, name: String, owner: String, expiry: Date, edition: String): Unit = {
    if (name != null) {
      val expiryText = if (expiry != null) expiry.toString else null
      val licenseType = LicenseType(name, Option(owner), Option(expiryText), Option(edition))

      response.putHeader("Content-Type", "application/json").end(licenseType.asJson.toString)
    } else {
      response.setStatusCode(500).end("Impossible to retrieve the license type")
    }
  }
}

class LicenseDetailProvider {
  /**
   * Stays null until setContext, loadLicense or checkAwsProductCode assigns it.
   */
  private var context: Context = _

  def setContext(ctx: Context): Unit = this.context = ctx

  def importLicense(response: HttpServerResponse, option: Option[String]): Unit = {
    val licenseDir = sys.env.getOrElse("USER_LICENSE_DIR", "./license")

    if (option.isDefined) {
      println("Read imported license")
      val stream = new ByteArrayInputStream(option.get.getBytes)

      // The finally block closes the reader and stream whether the read succeeds or throws. Try
      // captures the exception.
      val t1 = Try {
        val reader = new javax0.license3j.io.LicenseReader(stream)
         try {
           val license = reader.read(javax0.license3j.io.IOFormat.STRING)
           license
         } finally {
           reader.close()
           stream.close()
         }
      }
      t1 match {
        case Success(license) => {
          println("Successfully read license")
          applyLicense(license)
        }
        case Failure(e) => {
          if (e.isInstanceOf[IOException]) {
            println("Error reading license file: " + e.getMessage)
            context.put("error", "Error reading the license file. Contact us at support@vendor.example " + e.getMessage)
          } else if (e.isInstanceOf[IllegalArgumentException]) {
            println("Error reading license file. Contact us at support@vendor.example, remove empty lines: " + e.getMessage)
            context.put("error", "Error reading the license file. Contact us at support@vendor.example, remove empty lines: " + e.getMessage)
          } else {
            println("Error reading license file. Contact us at support@vendor.example" + e.getMessage)
            context.put("error", "Error reading the license file. Contact us at support@vendor.example " + e.getMessage)
          }
        }
      }

      // applyLicense also sets "error" for a bad signature or an expired license. Checking the key
      // here therefore stops those from being saved.
      val s: String = context.get("error")
      if (s != null) {
        println(s)
        response.setStatusCode(402).putHeader("Part-Of-Regular-Workflow", "true").end(s)
        return
      }

      // This is reached only when no "error" is stored. It overwrites user-license.lic in the
      // license directory, and the reply echoes the license text.
      var writer: FileWriter = null

      try {
        writer = new FileWriter(licenseDir + "/user-license.lic")
        writer.write(option.get)
        writer.flush()
      } catch {
        case e: IOException => {
          println("Error writing license file: " + e.getMessage)
          response.setStatusCode(500).end("Error writing the license file. " + e.getMessage)
          return
        }
        case e1: Exception => {
          println("Unexpected error writing license file: " + e1.getMessage)
          response.setStatusCode(500).end("Error writing the license file. " + e1.getMessage)
          return
        }
      } finally if (writer != null) writer.close()

      println("Saved license")
      response.putHeader("Content-Type", "text/plain").end(option.get)
    } else {
      println("Impossible to retrieve the license")
      response.setStatusCode(500).end("Impossible to retrieve the license")
    }
  }

  /**
   * If USER_LICENSE_FILE names an existing, non-empty, non-directory file, that file is read with
   * licenseFormat "file". Otherwise the first .lic file in the license directory is used with
   * licenseFormat "import". Example: with the variable unset and ./license holding a.lic, a.lic is
   * read as "import".
   */
  def loadLicense(ctx: Context): Unit = {
    this.context = ctx

    val option = sys.env.get("USER_LICENSE_FILE")
    var file: File = null

    if (option.isDefined) {
      file = new File(option.get)
    }

    if (file == null || !file.exists || file.isDirectory || file.length == 0) {
      println("Expected imported license")

      val licenseDir = sys.env.getOrElse("USER_LICENSE_DIR", "./license")
      context.put("licenseFormat", "import")

      val dir = new File(licenseDir)
      if (!dir.exists) {
        println("Missing license directory")
        context.put("error", "Couldn't find the license directory. Contact us at support@vendor.example")
        // Returning leaves "error" set, so enforceLicense rejects every request.
        return
      } else {
        // File.listFiles returns entries in no guaranteed order, so files(0) is just whichever
        // .lic file comes first.
        val files = dir.listFiles().filter{ file => file.getName.endsWith(".lic")}
        if (files.length == 0) {
          println("Missing license")
          context.put("error", "Couldn't find the license file. Contact us at support@vendor.example")
          return
        } else {
          file = files(0)
        }
      }

    } else {
      println("Expected file license")
      context.put("licenseFormat", "file")
    }

    val t1 = Try {
      val reader = new javax0.license3j.io.LicenseReader(file)
      try {
        val license = reader.read(javax0.license3j.io.IOFormat.STRING)
        license
      } finally {
        reader.close()
      }
    }
    t1 match {
      case Success(license) => {
        println("Successfully read license")
        applyLicense(license)
      }
      case Failure(e) => {
        // FileNotFoundException is a subclass of IOException, so it must be tested first to keep
        // its own message.
        if (e.isInstanceOf[FileNotFoundException]) {
          println("Couldn't find license file. " + e.getMessage)
          context.put("error", "Couldn't find the license file. Contact us at support@vendor.example " + e.getMessage)
        } else if (e.isInstanceOf[IOException]) {
          println("Error reading license file: " + e.getMessage)
          context.put("error", "Error reading the license file. Contact us at support@vendor.example " + e.getMessage)
        } else if (e.isInstanceOf[IllegalArgumentException]) {
          println("Error reading license file. Contact us at support@vendor.example, remove empty lines: " + e.getMessage)
          context.put("error", "Error reading the license file. Contact us at support@vendor.example, remove empty lines: " + e.getMessage)
        } else {
          context.put("error", "Error reading the license file. Contact us at support@vendor.example " + e.getMessage)
        }
      }
    }
  }

  /**
   * Reads the product-code text from AWS_METADATA_URL or the default endpoint and compares it to
   * the expected constant. A match sets licenseType "AWS"; anything else sets "error".
   */
  def checkAwsProductCode(ctx: Context): Unit = {
    this.context = ctx

    val expected = "<AWS_PRODUCT_CODE>"
    val response = requests.get(sys.env.getOrElse("AWS_METADATA_URL", "http://169.254.169.254/latest/meta-data/product-codes"))

    if (response.text() != null && response.text() == expected) {
      println("Successfully read license")
      context.put("licenseType", "AWS")
    } else {
      context.put("error", "Invalid product code. Contact us at support@vendor.example ")
    }
  }

  /**
   * The signature is checked against KeyBytes first. Only a valid license clears "error" and then
   * has its expiry checked. An expired license sets "error" and leaves the other keys as they
   * were. Otherwise expiryDate and edition are stored, or removed when absent, and licenseType
   * defaults to "Vendor".
   */
  private def applyLicense(license: License): Unit = {
    if (!license.isOK(KeyBytes.getBytes)) {
      println("The license is invalid. ")
      context.put("error", "Invalid license. Ask for a new license at support@vendor.example");
    } else {
      context.remove("error")

      val expiry = license.get("expiryDate")
      if (expiry != null && license.isExpired) {
        context.put("error", "The license is expired. Ask for a new license at support@vendor.example");
      } else {
        if (expiry != null) {
          context.put("expiryDate", expiry.getDate)
        } else {
          context.remove("expiryDate")
        }

        val licenseType = license.get("licenseType")
        if (licenseType != null) {
          context.put("licenseType", licenseType.getString)
        } else {
          context.put("licenseType", "Vendor") // Default value.
        }

        val edition = license.get("edition")
        if (edition != null) {
          context.put("edition", edition.getString)
        } else {
          context.remove("edition")
        }
      }
    }
  }

  /**
   * Used as a route handler. Expiry is checked again against the current time, so a license that
   * expires while the server runs is rejected. Example: an expiryDate one hour in the past gives
   * 402 even though loading succeeded.
   */
  def enforceLicense(routing: RoutingContext): Unit = {
    val error: String = context.get("error")

    if (error != null) {

      routing.response().setStatusCode(402).putHeader("Part-Of-Regular-Workflow", "true").end(error)
    } else {

      val expiry: Date = context.get("expiryDate")
      if (expiry != null && new Date().getTime > expiry.getTime) {
        routing.response().setStatusCode(402).putHeader("Part-Of-Regular-Workflow", "true").end("Invalid license. Contact us at support@vendor.example. License has expired.")
      } else {
        // Only requests with no stored error and no passed expiry reach the next handler.
        routing.next()
      }
    }
  }

}
