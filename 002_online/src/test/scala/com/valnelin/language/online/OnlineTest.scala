/*
 * Checks the online module against the local s3 folder and AWS profile. loadTikkaModelWithPriors
 * builds a detector from a priors CSV read through signed requests with a profile's keys, and it
 * returns a Try. GetAwsCredentials gives the three keys of a named profile, or an empty map.
 * Utils.parse strips patterns, lower-cases and trims, returning None when nothing is left.
 */
package com.valnelin.language.online

import java.nio.file.{Files, Paths}
import java.nio.file.attribute.PosixFilePermissions

import com.valnelin.language.online.configs.ConfigGetCredentials
import com.valnelin.language.online.connexions.GetAwsCredentials
import com.valnelin.language.online.models.Models
import com.valnelin.language.online.models.utils.Utils
import org.junit.Assert._
import org.junit.Test

// Needs the stand-ins (stubs/start-standins.sh) and this module's Surefire settings.
class OnlineTest {
  /**
   * Builds a credentials config with only the profile set.
   */
  private def credentials(profile: Option[String]) = {
    val conf = new ConfigGetCredentials
    conf.profile = profile
    conf
  }

  @Test def loadsTikaModelWithPriorsFromS3(): Unit = {
    val bucket = Paths.get("../stubs/target/standins/s3/language-priors")
    Files.createDirectories(bucket)
    // Readable by the owner only, so the stand-in serves it to signed requests alone.
    Files.write(bucket.resolve("priors.csv"), "en,en,0.5\nes,es,0.5\n".getBytes)
    Files.setPosixFilePermissions(bucket.resolve("priors.csv"), PosixFilePermissions.fromString("rw-r-----"))

    // .get throws the load failure, so a broken read fails the test here.
    val detector = Models.loadTikkaModelWithPriors(credentials(Some("data-tmp")), "language-priors", "priors.csv").get
    assertEquals("en", detector.detect("The weather is lovely today and we are going to the beach").getLanguage)
    assertEquals("es", detector.detect("El tiempo es precioso hoy y vamos a ir a la playa").getLanguage)
    // A missing key comes back as a Failure rather than a thrown exception.
    assertTrue(Models.loadTikkaModelWithPriors(credentials(Some("data-tmp")), "language-priors", "missing.csv").isFailure)
  }

  @Test def readsTheNamedProfileOnly(): Unit = {
    val found = GetAwsCredentials(credentials(Some("data-tmp")))
    assertEquals(Set("AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY", "AWS_SESSION_TOKEN"), found.keySet)
    assertEquals("standin-session-token", found("AWS_SESSION_TOKEN"))
    // An unknown profile and no profile both give an empty map.
    assertTrue(GetAwsCredentials(credentials(Some("no-such-profile"))).isEmpty)
    assertTrue(GetAwsCredentials(credentials(None)).isEmpty)
  }

  @Test def parseRemovesPatternsLowerCasesAndTrims(): Unit = {
    assertEquals(Some("hello world"), Utils.parse("  <b>Hello</b> World 42 ")(List("<[^>]*>", "[0-9]")))
    // The tags are removed first, leaving "123"; the digits go next, leaving nothing, so the
    // result is None.
    assertEquals(None, Utils.parse("<p>123</p>")(List("<[^>]*>", "[0-9]")))
  }
}
