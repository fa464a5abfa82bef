package biz.evlatra.suite.backend.db.connection

import biz.evlatra.suite.backend.mapping.ontopic.TermTyped

trait ConnectionError extends TermTyped
