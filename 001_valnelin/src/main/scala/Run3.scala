/*
 * Runs a Spark batch job that sets up language detection over form data. It reads an AWS profile
 * from the environment and loads a model configuration from a local file and an S3 bucket. It uses
 * that configuration to fill a session config, opens a Spark/Redshift session, and fills a
 * Redshift credentials config with a secret name. A LanguageDetector is broadcast and wrapped in a
 * UDF, and both are passed with a JSON-sourced form config to FindLanguage2. Both matches on the
 * model configuration exit with status 1 when it is absent, which the later `.get` calls rely on.
 */
import com.valnelin.spark.model.{Model, modelConfig}
import com.valnelin.spark.redshift.redshiftConfig
import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import com.valnelin.language_detector.batch_predictor._
import com.valnelin.language_detector.batch_predictor.configs.{ConfigFormLevel, ConfigQueryLevel, JsonConfigInput, RedshiftConfigInput}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.udf
import com.valnelin.language_detector.batch_predictor.AuxClasses.LanguageDetector
import scala.util.{Failure, Success, Try}

import scala.collection.JavaConverters._

object Run3  {

  def main(args: Array[String]): Unit = {

    lazy val logg: Logger = org.apache.log4j.Logger.getLogger(this.getClass.getName)

    logg.setLevel(Level.WARN)
    logg.warn("Starting Feature Creation stage for the use case segmentation .....")

    val  currentDirectory = new java.io.File(".").getCanonicalPath
    val bucket = "dev-acme-ml-models/language-detector/batch-prediction"
    // `sys.env` throws when the `data` variable is unset, and `Try` catches that. So a missing
    // variable logs two warnings and gives the profile `data-tmp` instead of failing.
    val profileAws = Try(sys.env("data")) match {
      case Success(s) => s
      case Failure(e) =>{
        logg.warn(s"Couldn't find airflow-profile profile ${e.getMessage} ")
        logg.warn("Folding back to data-tmp profile")
        "data-tmp"
      }
    }

    // `configFile` is an `Option`. A `None` result, for example when `config/model.conf` cannot be
    // loaded, is handled by the exit branches below.
    val configModel = Model(new modelConfig {
      override var profile:String = profileAws
      override var configBucket:String = bucket
      listOfLocalSources = List(s"$currentDirectory/config/model.conf")}).configFile

    // The `_` initialisers leave these fields at null or false. Only `executorMemory` and
    // `kryoClasses` get values here. The match below must set stage, forceRegisterClasses,
    // existingSession and profile before `SetSparkRedshiftContext` reads this object.
    var configCluster: sessionConfig = new sessionConfig {
      override var stage: String = _
      override var profile: String = _
      override var tmpStorageWhenLocal: Option[String] = _
      override var listOfLocalSources: Option[List[String]] = _
      override var cred: Option[Map[String, String]] = _
      override var existingSession: Boolean = _
      override var awsKey: Option[String] = _
      override var awsSecretKey: Option[String] = _
      override var awsSecretToken: Option[String] = _
      override var forceRegisterClasses: String = _
      override var executorMemory: String = "4GB"
      override var kryoClasses: Array[Class[_]] = Array()}

    configModel match {
      case Some(con)  => {
        // Reads `mode.stage` and `spark_session.existing` from the model configuration.
        configCluster.stage     = con.getConfig("mode").getString("stage")
        configCluster.forceRegisterClasses = "false"
        configCluster.existingSession  = con.getConfig("spark_session").getBoolean("existing")
        configCluster.profile = profileAws
      }
      case None => {
        logg.error("FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW")
        // `System.exit` stops the JVM, so execution never reaches the later `configModel.get`
        // calls with a `None`.
        System.exit(1)
      }
    }

    val sparkSessionVals = SetSparkRedshiftContext(configCluster)
    val sparkSession = sparkSessionVals.session
    // Prints every key/value pair of the active Spark configuration to stdout as a tuple.
    sparkSession.sparkContext.getConf.getAll.foreach(println)

    // Credentials redshift
    var configCredentials: redshiftConfig = new redshiftConfig {
      override var secretDwh: Option[String]          = _
      override var tempRedshift: String               = _
      override var region: String                     = _
      override var listOfLocalSources: Option[List[String]] = _
      override var format: String                     = _
      override var profile: String                    = _
      override var databaseCluster: Option[String]    = _
      override var databasePort: Option[String]       = _
      override var dataBaseName: Option[String]       = _
      override var driverName: String                 = _
      override var connexionType: String              = _
      override var urlToString: String                = _
      // Takes the credentials map that the session setup resolved, not one built here.
      cred = sparkSessionVals.config.cred
      override var configSession: sessionConfig       = configCluster
      override var mainBucket: String                 = bucket
      override var credentialsBucket: String          = bucket
      override var session:SparkSession               = sparkSession
    }

    configModel match {
      case Some(con)  => {
        // The Redshift secret name is read from the nested key `secretName.secretName`.
        configCredentials.secretDwh       =  Some(con.getConfig("secretName").getString("secretName"))
      }
      case None => {
        logg.error("FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW")
        System.exit(1)
      }
    }

    // Config Redshift query
    class LanguageConfQueryRedshift extends ConfigQueryLevel with RedshiftConfigInput {

      var               config = configModel.get.getConfig("sourceDataRedshift")
      override  var     id = config.getString("id")
      override  var     position = config.getString("position")
      override  var     outputLocationForm = config.getString("locationForm")
      override  var     outputLocationQuestions = config.getString("locationQuestions")
      override  var     redshift = configCredentials
      override  var     query: String =
        s"""SELECT form_id, trim(question) as question , position FROM rpt.form_questions where question is not null  limit 10000 """.stripMargin
      override  var     text = config.getString("text")
    }

    /////////////////////////////////
    /////////////////////////////////
    /// Process form questions //////
    /////////////////////////////////
    /////////////////////////////////


    ///////////
    /// UDF ///
    ///////////
    val languageDetector            = LanguageDetector(0.05d)
    // Broadcasting sends one copy of the detector to each executor instead of serialising it into
    // every task closure. The UDF reaches it through `ldBcast.value`.
    val ldBcast                     = sparkSessionVals.session.sparkContext.broadcast(languageDetector)    // Broadcast variable of the SparkSession
    // Each row's string is wrapped in a one-element Java list because `detectLanguagesOf` takes a
    // Java list. The UDF returns whatever that call returns for that single text.
    val ldUdf                       = udf{  text:String =>  ldBcast.value.detectLanguagesOf(List(text).asJava)  }

    // Form Questions
    new FindLanguage2(new ConfigFormLevel  with JsonConfigInput{
      // Reads the `sourceDataJson` block for the input location, id and output location. The
      // `.get` depends on the earlier `None` branches having already exited.
      var              config     =  configModel.get.getConfig("sourceDataJson")
      override var     id         =  config.getString("id")
      override var     inLocation    =  config.getString("inLocation")
      override var     outputLocationForm =  config.getString("locationForm") },
      bucket = bucket,
      sparkSessionVals,
      ldBcast,
      ldUdf
    )
  }
}
