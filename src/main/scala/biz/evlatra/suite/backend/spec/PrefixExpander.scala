package biz.evlatra.suite.backend.spec

object PrefixExpander {

  // Replaces a leading "prefix:" with the value the map holds for that prefix; unknown or missing prefixes leave s unchanged.
  def expandPrefix(s: String, map: Map[String, String]): String =
    (for {
      i <- Option(s.indexOf(":"))
      // No colon yields -1, so s is returned unchanged; "ab:c" with ab→"X/" gives "X/c".
      if i >= 0
      pre = s.substring(0,i)
      given <- map.get(pre)
    } yield s.replaceFirst(s"$pre:", given)).getOrElse(s)
    
}
