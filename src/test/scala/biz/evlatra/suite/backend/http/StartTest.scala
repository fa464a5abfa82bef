/*
 * Starts from the shared process as the launcher runs it and checks two plain routes: the health
 * check answers 200 with an empty body, and the mapping root answers 200 with "hello world".
 */
package biz.evlatra.suite.backend.http

import biz.evlatra.suite.backend.TestSupport
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StartTest {

  @Test def startedAsTheLauncherDoesItAnswersHealthAndHello(): Unit = {
    val health = TestSupport.request("GET", "/process-api/healthcheck")
    assertEquals(200, health.status)
    assertEquals("", health.body)
    val hello = TestSupport.request("GET", "/process-api/mapping")
    assertEquals(200, hello.status)
    assertEquals("hello world", hello.body)
  }
}
