/*
 * Batch entry point that runs language detection on question text read from Redshift, driven by a
 * model config file. main picks an AWS profile from the environment and loads the config through
 * Model. It then fills a sessionConfig from that config, builds the Spark session, and derives
 * Redshift settings from the session's credentials and the config's secret name. A
 * LanguageDetector is broadcast and wrapped in a UDF, then passed with the "sourceDataRedshift"
 * settings to FindLanguage. That constructor call comes last, so the session and both configs are
 * ready first.
 */
package com.valnelin.language.predictor.batch

import java.io.File

import com.valnelin.spark.model.{Model, modelConfig}
import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import com.valnelin.spark.redshift.redshiftConfig
import com.typesafe.config.Config
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}
import com.valnelin.language.predictor.batch.utils.FindLanguage
import com.valnelin.language.predictor.batch.configs.{ConfigQueryLevel, RedshiftConfigInput}
import com.valnelin.language.predictor.utils.AuxClasses.LanguageDetector
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.functions.udf

object RunFromRedshiftDataSource  {

  def main(args: Array[String]): Unit = {
    lazy val logger = Logger.getLogger(getClass.getName)

    logger.setLevel(Level.WARN)
    logger.warn("Starting Feature Creation stage for the use case segmentation .....")
    val currentDirectory = new File(".").getCanonicalPath
    val bucket = "dev-typeform-ml-models/language-detector/batch-prediction"
    // sys.env throws NoSuchElementException when the "data" variable is absent; the Try turns that
    // into the "data-tmp" fallback rather than a crash.
    val profileAws: String = Try{sys.env("data")} match {
      case Success(s1) => s1
      case Failure(e)  =>
        logger.warn(s"Couldn't find airflow-profile profile ${e.getMessage} ")
        logger.warn("Folding back to data-tmp profile")
        "data-tmp"
    }

    // READ MODEL CONFIG :
    val configModel: Option[Config] = Model(new modelConfig {
      override var profile: String = profileAws
      override var configBucket: String = bucket
      // config/model.conf under the current working directory is offered as a local source.
      // configFile is an Option, and its None case ends the program below.
      listOfLocalSources = List(currentDirectory + "/config/model.conf")
    }).configFile

    val configCluster: sessionConfig = new sessionConfig {

      // Fields set to `_` start at their JVM defaults (null, or false for existingSession). Only
      // stage, forceRegisterClasses, existingSession and profile are assigned below.
      override var awsKey: Option[String] = _
      override var awsSecretKey: Option[String] = _
      override var awsSecretToken: Option[String] = _
      override var forceRegisterClasses: String = _
      override var listOfLocalSources: Option[List[String]] = _
      override var cred: Option[Map[String, String]] = _
      override var stage: String = _
      override var profile: String = _
      override var tmpStorageWhenLocal: Option[String] = _
      override var existingSession: Boolean = _
      override var executorMemory: String = "4GB"
      override var kryoClasses: Array[Class[_]] = Array()
    }

    // configCluster is mutated here, so this match has to run before SetSparkRedshiftContext reads
    // it.
    configModel match {
      case Some(con) => {
        configCluster.stage            = con.getConfig("mode").getString("stage")
        configCluster.forceRegisterClasses  = "false"
        configCluster.existingSession  = con.getConfig("spark_session").getBoolean("existing")
        configCluster.profile = profileAws
      }
      case None      => {
        logger.error("FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW")
        // The process exits with status 1, so a missing config file ends the job with a failure code.
        System.exit(1)
      }
    }
    val sparkSessionVals = SetSparkRedshiftContext(configCluster)
    val sparkSession = sparkSessionVals.session
    // Prints every Spark configuration key/value pair to stdout.
    sparkSession.sparkContext.getConf.getAll.foreach( x => println(x))

    val configCredentials: redshiftConfig = new redshiftConfig {
      override var secretDwh: Option[String] = _
      override var tempRedshift: String = _
      override var region: String = _
      // Reuses the credentials already held in the session's config instead of resolving them a
      // second time.
      cred = sparkSessionVals.config.cred
      override var listOfLocalSources: Option[List[String]] = _
      override var format: String = _
      override var profile: String = _
      override var databaseCluster: Option[String] = _
      override var databasePort: Option[String] = _
      override var dataBaseName: Option[String] = _
      override var driverName: String = _
      override var connexionType: String = _
      override var urlToString: String = _
      override var configSession: sessionConfig = configCluster
      override var mainBucket: String = bucket
      override var credentialsBucket: String = bucket
      override var session: org.apache.spark.sql.SparkSession = sparkSession

    }

    // The same None check as above; with a config present, it stores the "secretName" entry as
    // secretDwh.
    configModel match {
      case Some(con) =>
        configCredentials.secretDwh      = Some(con.getConfig("secretName").getString("secretName"))
      case None      => {
        logger.error("FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW")
        System.exit(1)
      }
    }

    // The detector is created once on the driver and broadcast, so executors read a shared copy
    // instead of one being serialised into every task.
    val languageDetector = LanguageDetector(0.05d)
    val ldBcast = sparkSessionVals.session.sparkContext.broadcast(languageDetector)
    // Each text is wrapped in a one-element Java list because detectLanguagesOf takes a Java
    // collection.
    val ldUdf = udf((text: String) => ldBcast.value.detectLanguagesOf(Seq(text).asJava))

    new FindLanguage(new ConfigQueryLevel with RedshiftConfigInput {

      // configModel.get cannot hit None here, since the None cases call System.exit earlier.
      var config: Config                = configModel.get.getConfig("sourceDataRedshift")
      override var id: String           = config.getString("id")
      override var position: String     = config.getString("position")
      override var outputLocationForm: String       = config.getString("locationForm")
      override var outputLocationQuestions: String  = config.getString("locationQuestions")
      override var redshift: redshiftConfig = configCredentials
      override var query: String            =
      // Reads at most 10000 rows, skips null questions and trims whitespace; stripMargin leaves
      // the string unchanged because it contains no '|' characters.
      s"""SELECT form_id, trim(question) as question , position FROM rpt.form_questions where question is not null  limit 10000 """.stripMargin
      override var text: String         = config.getString("text")
      // Converts the config's Java string list into a Scala List.
      override var regexList: List[String] = config.getStringList("regex").asScala.toList
    }, bucket = bucket, sparkSessionVals = sparkSessionVals, ldBcast, ldUdf = ldUdf)

  }

}
