/*
 * Builds java.util.Properties from one JDBC connection description in two shapes.
 * generateAdditionalPropertiesForJDBCConnection returns driver-level keys with the
 * "jdbc.property." prefix removed. It takes the prefixed entries of an optional input, then the
 * four credential fields. generateOntopProperties returns prefixed keys, written over a clone of
 * an optional input. The two methods are independent and share only the case-class fields and the
 * prefix constant.
 */
package biz.evlatra.suite.backend.view.results

import java.util.Properties

import scala.collection.JavaConverters._

case class JDBCConnectionInfo(`jdbc.url`: String, `jdbc.driver`: Option[String], `jdbc.user`: Option[String], `jdbc.password`: Option[String], `jdbc.property.AccessKeyID`: Option[String], `jdbc.property.SecretAccessKey`: Option[String], `jdbc.property.OAuthServiceAcctEmail`: Option[String], `jdbc.property.OAuthPvtKey`: Option[String]) {
  /**
   * The input is only read. The explicit credential fields are put after the copied entries, so
   * they win: "jdbc.property.AccessKeyID"=a plus field Some(b) gives AccessKeyID=b.
   */
  def generateAdditionalPropertiesForJDBCConnection(properties: Option[Properties]): Properties = {
    val result = new Properties()
    // Copy the "jdbc.property.*" entries with the prefix stripped
    properties.foreach { properties =>
      // Stripping the prefix gives "jdbc.property.Region"=x as Region=x. Keys without the prefix,
      // such as "jdbc.user", are skipped. A key equal to the bare prefix is also dropped, since it
      // would strip to an empty key.
      properties.asScala
        .filter(t => t._1.startsWith(JDBCConnectionInfo.JDBC_PROPERTY_PREFIX))
        .filter(t => (t._1 != JDBCConnectionInfo.JDBC_PROPERTY_PREFIX))
        .map(t => (t._1.substring(JDBCConnectionInfo.JDBC_PROPERTY_PREFIX.length), t._2))
        .foreach(t => result.put(t._1, t._2))
    }
    `jdbc.property.AccessKeyID`.foreach { propertyAccessKeyID =>
      result.put("AccessKeyID", propertyAccessKeyID)
    }
    `jdbc.property.SecretAccessKey`.foreach { propertySecretAccessKey =>
      result.put("SecretAccessKey", propertySecretAccessKey)
    }
    `jdbc.property.OAuthServiceAcctEmail`.foreach { propertyOAuthServiceAcctEmail =>
      result.put("OAuthServiceAcctEmail", propertyOAuthServiceAcctEmail)
    }
    `jdbc.property.OAuthPvtKey`.foreach { propertyOAuthPvtKey =>
      result.put("OAuthPvtKey", propertyOAuthPvtKey)
    }
    result
  }
  def generateOntopProperties(existingProperties: Option[Properties]): Properties = {
    // Cloned so the caller's Properties stays unchanged.
    val result = existingProperties.map(p => p.clone().asInstanceOf[Properties]).getOrElse(new Properties())
    // jdbc.url is mandatory, so it is always set and replaces any url in the cloned input. The
    // optional fields below overwrite existing entries only when they are Some; a None keeps
    // whatever the input had.
    result.setProperty("jdbc.url", `jdbc.url`)
    `jdbc.driver`.foreach { driver =>
      result.put("jdbc.driver", driver)
    }
    `jdbc.user`.foreach { user =>
      result.put("jdbc.user", user)
    }
    `jdbc.password`.foreach { password =>
      result.put("jdbc.password", password)
    }
    `jdbc.property.AccessKeyID`.foreach { propertyAccessKeyID =>
      result.put("jdbc.property.AccessKeyID", propertyAccessKeyID)
    }
    `jdbc.property.OAuthPvtKey`.foreach { propertyOAuthPvtKey =>
      result.put("jdbc.property.OAuthPvtKey", propertyOAuthPvtKey)
    }
    `jdbc.property.OAuthServiceAcctEmail`.foreach { propertyOAuthServiceAcctEmail =>
      result.put("jdbc.property.OAuthServiceAcctEmail", propertyOAuthServiceAcctEmail)
    }
    `jdbc.property.SecretAccessKey`.foreach { propertySecretAccessKey =>
      result.put("jdbc.property.SecretAccessKey", propertySecretAccessKey)
    }
    result
  }

}

object JDBCConnectionInfo {
  /**
   * Includes the trailing dot, so "jdbc.property.User" strips to "User".
   */
  final val JDBC_PROPERTY_PREFIX: String = "jdbc.property."

}
