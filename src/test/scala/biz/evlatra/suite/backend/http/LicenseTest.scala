/*
 * Checks the licence gate of the process service over HTTP: reading the licence type, importing a
 * licence file, and refusing gated routes while the licence is wrong. Most tests call the shared
 * process on its default port. Tests that need a different environment start their own process
 * through withProcess, on a port shifted by otherPort so it does not reuse the default one. Import
 * tests also check the disk afterwards, to make sure a refused licence leaves no user-license.lic
 * behind.
 */
package biz.evlatra.suite.backend.http

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths}

import biz.evlatra.suite.backend.TestSupport
import biz.evlatra.suite.stubs.AwsMetadataStub
import javax0.license3j.io.{IOFormat, LicenseWriter}
import javax0.license3j.{Feature, License}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LicenseTest {

  /**
   * Built when the class is constructed, so a missing USER_LICENSE_DIR makes sys.env throw
   * NoSuchElementException before any test runs; the import tests assert this file still does not
   * exist after a refusal.
   */
  private val savedLicense = Paths.get(sys.env("USER_LICENSE_DIR"), "user-license.lic")
  private val text = Map("Content-Type" -> "text/plain")
  /**
   * Shifts the shared port by the offset, e.g. PROCESS_SERVICE_PORT 8080 and offset 5 give "8085";
   * each test that starts a process uses its own offset (5 and 6 here).
   */
  private def otherPort(offset: Int) = (sys.env("PROCESS_SERVICE_PORT").toInt + offset).toString

  /**
   * The env must hold PROCESS_SERVICE_PORT, which becomes the port handed to body; the finally
   * destroys the process even when an assertion in body fails.
   */
  private def withProcess[T](env: Map[String, String])(body: Int => T): T = {
    val port = env("PROCESS_SERVICE_PORT").toInt
    val process = TestSupport.startProcess(env)
    try body(port) finally process.destroy()
  }

  @Test def infoWithoutLicenseTypeAnswersTheMissingVariable(): Unit =
    // LICENSE_TYPE is given as null in the env handed to startProcess; the test expects the
    // started process to treat the variable as missing and answer 402 with its name.
    withProcess(Map("LICENSE_TYPE" -> null, "PROCESS_SERVICE_PORT" -> otherPort(5))) { port =>
      val reply = TestSupport.request("GET", "/process-api/license", port = port)
      assertEquals(402, reply.status)
      assertEquals("Missing environment variable LICENSE_TYPE", reply.body)
    }

  /**
   * Runs against the shared process, whose licence setup makes the type unreadable, so the
   * endpoint answers 500 instead of 402.
   */
  @Test def infoWithAnInvalidLicenseHasNoLicenseType(): Unit = {
    val reply = TestSupport.request("GET", "/process-api/license")
    assertEquals(500, reply.status)
    assertEquals("Impossible to retrieve the license type", reply.body)
  }

  @Test def importOfNoLicenseAnswersTheReadingError(): Unit = {
    val reply = TestSupport.request("POST", "/process-api/license/import", "no licence here", text)
    assertEquals(402, reply.status)
    assertTrue(reply.body.startsWith("Error reading the license file"), reply.body)
    assertFalse(Files.exists(savedLicense))
  }

  /**
   * An unsigned licence holding only a licenseType feature, written in license3j's STRING format:
   * it parses, so the reply must be the verification error rather than the reading error.
   */
  @Test def importOfALicenseThatDoesNotVerifyIsRefused(): Unit = {
    val license = new License()
    license.add(Feature.Create.stringFeature("licenseType", "test"))
    val out = new ByteArrayOutputStream()
    new LicenseWriter(out).write(license, IOFormat.STRING)
    val reply = TestSupport.request("POST", "/process-api/license/import", out.toString("UTF-8"), text)
    assertEquals(402, reply.status)
    assertTrue(reply.body.startsWith("Invalid license"), reply.body)
    assertFalse(Files.exists(savedLicense))
  }

  /**
   * The 402 carries a part-of-regular-workflow header set to "true", and a body that names the
   * support address.
   */
  @Test def gatedRouteAnswersTheStoredError(): Unit = {
    val reply = TestSupport.request("POST", "/process-api/db/connection", "{}", Map("Content-Type" -> "application/json"))
    assertEquals(402, reply.status)
    assertEquals("true", reply.headers("part-of-regular-workflow"))
    assertTrue(reply.body.contains("support@vendor.example"), reply.body)
  }

  /**
   * Port 0 lets the stub bind any free port, and actualPort() reads it once await returns;
   * withProcess destroys the process before the outer finally closes the stub.
   */
  @Test def awsModeWithoutProductCodeGatesTheRoutes(): Unit = {
    val aws = TestSupport.await(AwsMetadataStub.start(TestSupport.vertx, 0))
    try withProcess(Map("LICENSE_TYPE" -> "aws", "PROCESS_SERVICE_PORT" -> otherPort(6),
      "AWS_METADATA_URL" -> s"http://127.0.0.1:${aws.actualPort()}/latest/meta-data/product-codes")) { port =>
      val reply = TestSupport.request("POST", "/process-api/db/connection", "{}", Map("Content-Type" -> "application/json"), port)
      assertEquals(402, reply.status)
      assertTrue(reply.body.startsWith("Invalid product code"), reply.body)
    } finally aws.close()
  }
}
