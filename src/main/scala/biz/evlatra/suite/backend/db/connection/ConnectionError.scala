/*
 * Common error type for connection failures; each variant carries a message.
 */
package biz.evlatra.suite.backend.db.connection

import biz.evlatra.suite.backend.utils.HasMessage

trait ConnectionError extends HasMessage
