package biz.evlatra.suite.backend.http

object KeyBytes {
  // Encoded public key bytes
  private val bytes = Array[Int](
    /* KEY_BYTES_PLACEHOLDER */
  ).map(_.toByte)

  /**
   * Returns the shared array itself, not a copy.
   */
  def getBytes: Array[Byte] = bytes
}
