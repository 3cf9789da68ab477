/*
 * Runs each batch job end to end and checks the language it writes for every form. The companion
 * object seeds inputs once per JVM: 20 JSON forms go into the local s3 folder tree, and the
 * questions of four forms go into the warehouse table. run forces that seeding, deletes every
 * folder named output under each bucket, and then runs the job. languages reads the job's parquet
 * back, and assertLanguages checks it against the parity of each form id. All tests share these
 * folders, so each one relies on run clearing old outputs first.
 */
import java.nio.file.{Files, Path, Paths}
import java.sql.DriverManager

import com.valnelin.language.predictor.batch.{RunFromJsonDataSource, RunFromRedshiftDataSource}
import com.valnelin.language.predictor.batch.configs.{ConfigQueryLevel, JsonConfigInput}
import com.valnelin.language.predictor.batch.utils.FindLanguage
import com.valnelin.language.predictor.utils.AuxClasses.LanguageDetector
import com.valnelin.language_detector.batch_predictor.{AuxClasses, FindLanguage2, configs}
import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.udf
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.collection.JavaConverters._
import scala.reflect.io.Directory

// The four batch commands, end to end on the stand-ins (stubs/start-standins.sh). Even forms are English, odd Spanish.
object BatchJobsTest {
  /**
   * The root of the local bucket tree, resolved against the working directory; each subfolder is a
   * bucket, which is how run walks it.
   */
  val s3: Path = Paths.get("../stubs/target/standins/s3").toAbsolutePath.normalize
  val english = List("What is your name?", "How did you hear about our company?", "Would you recommend us to a friend?")
  val spanish = List("¿Cuál es tu nombre completo?", "¿Cómo conociste nuestra empresa?", "¿Nos recomendarías a un amigo?")
  def questions(i: Int): List[String] = if (i % 2 == 0) english else spanish
  /**
   * Parses the number after the "form" prefix, so "form7" gives 7, which is odd and so SPANISH; an
   * id that is not numeric after stripping throws NumberFormatException.
   */
  def expected(id: String): String = if (id.stripPrefix("form").toInt % 2 == 0) "ENGLISH" else "SPANISH"

  /**
   * A lazy val of type Unit, so the seeding body runs on first access only, and every later call
   * to run reuses it; if the body throws, the next access retries it.
   */
  lazy val inputs: Unit = {
    // Enough forms that the seeded 30% sample keeps some of each language.
    val forms = (0 until 20).map(i => Json.obj("id" -> s"form$i", "fields" -> questions(i).zipWithIndex.map {
      case (title, j) => Json.obj("id" -> s"q$j", "type" -> "short_text", "title" -> title)
    }))
    Files.createDirectories(s3.resolve("forms-input/forms"))
    Files.write(s3.resolve("forms-input/forms/forms.json"), forms.mkString("\n").getBytes("UTF-8"))

    // The secret file sits beside the s3 folder and holds url, user and password, the same keys
    // that the warehouse reader looks up.
    val secret = Json.parse(Files.readAllBytes(s3.resolveSibling("warehouse-secret.json")))
    val db = DriverManager.getConnection((secret \ "url").as[String], (secret \ "user").as[String], (secret \ "password").as[String])
    // Clearing the table first keeps reruns from piling up rows; the warehouse tests expect
    // exactly 4 forms and 12 questions.
    db.createStatement().execute("DELETE FROM rpt.form_questions")
    val insert = db.prepareStatement("INSERT INTO rpt.form_questions (form_id, question, position) VALUES (?, ?, ?)")
    // Only forms 0 to 3 reach the warehouse, two English (0, 2) and two Spanish (1, 3), each with
    // 3 questions: 4 × 3 = 12 rows.
    for (i <- 0 until 4; (question, position) <- questions(i).zipWithIndex) {
      insert.setString(1, s"form$i")
      insert.setString(2, question)
      insert.setInt(3, position)
      insert.executeUpdate()
    }
    db.close()
  }

  /** Runs a job on fresh inputs, its old outputs cleared first (overwriting a folder stalls the S3 stand-in). */
  def run(job: => Unit): Unit = {
    inputs
    // The walk is collected into a list before anything is deleted, so the deletions do not
    // disturb the traversal.
    Files.list(s3).iterator.asScala.foreach(bucket => Files.walk(bucket).iterator.asScala.toList
      .filter(_.getFileName.toString == "output").foreach(p => new Directory(p.toFile).deleteRecursively()))
    // job is by-name, so it runs only here, after seeding and clearing.
    job
  }

  /** (id, language) of each row of the parquet that a job wrote under the stand-in's folder (a glob). */
  def languages(path: String, id: String, language: String): List[(String, String)] =
    // The glob is appended to the bucket root with the file scheme, so results are read from disk
    // directly rather than through s3a; columns are picked by name, then read by position.
    SparkSession.builder().getOrCreate().read.parquet(s"file:$s3/$path").select(id, language)
      .collect().map(r => (r.getString(0), r.getString(1))).toList

  /** The jobs' session, for configs that no runner builds. */
  lazy val sessionVals: SetSparkRedshiftContext = SetSparkRedshiftContext(new sessionConfig {
    var stage = "local"; var profile = "data-tmp"; var forceRegisterClasses = "false"; var executorMemory = "4GB"
    var existingSession = false; var kryoClasses: Array[Class[_]] = Array(); var cred: Option[Map[String, String]] = None
    var tmpStorageWhenLocal, awsKey, awsSecretKey, awsSecretToken: Option[String] = None
    var listOfLocalSources: Option[List[String]] = None
  })

  def assertLanguages(rows: List[(String, String)]): Unit = {
    // Both languages must appear, so an empty result or a one-language result fails here before
    // the per-row checks.
    assertEquals(Set("ENGLISH", "SPANISH"), rows.map(_._2).toSet)
    rows.foreach { case (id, language) => assertEquals(id, expected(id), language) }
  }
}

class BatchJobsTest {
  import BatchJobsTest._

  @Test def jsonForms(): Unit = {
    run(RunFromJsonDataSource.main(Array()))
    assertLanguages(languages("dev-example-ml-models/*/*/output/json/forms", "form_id", "language"))
  }

  @Test def jsonFormsOlderVersion(): Unit = {
    // Same check for Run3, whose output lands under a different bucket.
    run(Run3.main(Array()))
    assertLanguages(languages("dev-acme-ml-models/*/*/output/json/forms", "form_id", "language"))
  }

  /**
   * The whole body is the job passed to run. Each new FindLanguage value is discarded, so the
   * assertion after it depends on output written during construction.
   */
  @Test def jsonFormsAtQueryLevel(): Unit = run {
    val newer = sessionVals.session.sparkContext.broadcast(LanguageDetector(0.05))
    new FindLanguage(new ConfigQueryLevel with JsonConfigInput {
      var id = "form_id"; var position = "position"; var inLocation = "forms-input/forms"; var regexList: List[String] = Nil
      var outputLocationForm = "output/forms"; var outputLocationQuestions = "output/questions"
    }, "example-bucket/query-level", sessionVals, newer, udf((text: String) => newer.value.detectLanguagesOf(List(text).asJava)))
    assertLanguages(languages("example-bucket/query-level/output/forms", "form_id", "formLanguage"))

    // The older package gets the same input but writes under output/older, so its output does not
    // mix with the newer one's.
    val older = sessionVals.session.sparkContext.broadcast(AuxClasses.LanguageDetector(0.05))
    new FindLanguage2(new configs.ConfigQueryLevel with configs.JsonConfigInput {
      var id = "form_id"; var position = "position"; var inLocation = "forms-input/forms"
      var outputLocationForm = "output/older/forms"; var outputLocationQuestions = "output/older/questions"
    }, "example-bucket/query-level", sessionVals, older, udf((text: String) => older.value.detectLanguagesOf(List(text).asJava)))
    assertLanguages(languages("example-bucket/query-level/output/older/forms", "form_id", "formLanguage"))
  }

  @Test def warehouseQuestionsAndForms(): Unit = {
    run(RunFromRedshiftDataSource.main(Array()))
    val forms = languages("*/language-detector/batch-prediction/output/redshift/forms", "form_id", "formLanguage")
    assertEquals(4, forms.size)
    assertLanguages(forms)
    val byQuestion = languages("*/language-detector/batch-prediction/output/redshift/questions", "form_id", "language")
    // 4 forms × 3 questions from the seeded table.
    assertEquals(12, byQuestion.size)
    assertLanguages(byQuestion)
  }

  @Test def warehouseQuestionsAndFormsOlderVersion(): Unit = {
    // The older runner's question count is not checked, only its languages.
    run(Run.main(Array()))
    val forms = languages("example-bucket/sample-path/output/redshift/forms", "form_id", "formLanguage")
    assertEquals(4, forms.size)
    assertLanguages(forms)
    assertLanguages(languages("example-bucket/sample-path/output/redshift/questions", "form_id", "language"))
  }
}
