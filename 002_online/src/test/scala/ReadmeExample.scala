// The README's example of 002_online, against the S3 stand-in (stubs/start-standins.sh).
import java.nio.file.{Files, Paths}

import com.valnelin.language.online.configs.ConfigGetCredentials
import com.valnelin.language.online.models.Models
import com.valnelin.language.online.models.utils.Utils

object ReadmeExample {
  def main(args: Array[String]): Unit = {
    // A bucket of the stand-in is a folder, a key a file.
    Files.createDirectories(Paths.get("../stubs/target/standins/s3/language-priors"))
    Files.write(Paths.get("../stubs/target/standins/s3/language-priors/priors.csv"), "en,en,0.5\nes,es,0.5\n".getBytes)

    val credentials = new ConfigGetCredentials
    credentials.profile = Some("data-tmp")
    val detector = Models.loadTikkaModelWithPriors(credentials, "language-priors", "priors.csv").get
    println(detector.detect("The weather is lovely today and we are going to the beach").getLanguage) // en
    println(detector.detect("El tiempo es precioso hoy y vamos a ir a la playa").getLanguage)         // es

    println(Utils.parse("  <b>Hello</b> World 42 ")(List("<[^>]*>", "[0-9]")))                       // Some(hello world)
  }
}
