/*
 * Builds identifiers that count as quoted whatever the input, always using the double quote.
 */
package it.unibz.inf.ontop.dbschema.impl

import java.util.Objects

import it.unibz.inf.ontop.dbschema.QuotedID

final class AlwaysQuotedIDFactory extends SQLStandardQuotedIDFactory {
  override def createFromString(s : String) : QuotedID = {
    Objects.requireNonNull(s)
    // One wrapping pair is removed, so "ab" becomes ab.
    if (s.startsWith("\"") && s.endsWith("\""))
      new QuotedIDImpl(s.substring(1, s.length - 1), "\"", true)
    else
      new QuotedIDImpl(s, "\"", true)
  }
}
