/*
 * Sets up a batch job that detects the languages of text from a JSON source. It picks a profile
 * from the environment, loads config/model.conf from the working directory, and uses it to build a
 * Spark session and a Redshift config. A LanguageDetector is broadcast and wrapped in a UDF, and
 * both are passed with the session and bucket to FindLanguage. The order matters: the model config
 * must load first, and the Redshift config reads credentials from the built session.
 */
package com.valnelin.language.predictor.batch

import java.io.File

import com.valnelin.language.predictor.batch.configs.{ConfigFormLevel, JsonConfigInput}
import com.valnelin.language.predictor.batch.utils.FindLanguage
import com.valnelin.language.predictor.utils.AuxClasses.LanguageDetector
import com.valnelin.spark.model.{Model, modelConfig}
import com.valnelin.spark.redshift.redshiftConfig
import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.udf
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object RunFromJsonDataSource {

  def main (args: Array[String]): Unit = {

    lazy val logg : Logger = Logger.getLogger(getClass.getName)

    logg.setLevel(Level.WARN)

    logg.warn("Starting Feature Creation stage for the use case segmentation .....")

    //-----------------------------------< Configuration Module Zone >--------------------------------------

    // location of the config files
    val currentDirectory = new File(".").getCanonicalPath
    val bucket = "dev-example-ml-models/language-detector/batch-prediction"

    // Setting up the configuration object for the Model
    val profileAws : String = Try (sys.env("data")) match {
      case Success(s1) => s1
      case Failure(e)  =>
        logg warn s"Couldn't find airflow-profile profile ${e.getMessage} "
        logg warn "Folding back to data-tmp profile"
        "data-tmp"
    }

    class ConfigModel extends modelConfig {
      var profile: String = profileAws
      var configBucket: String = bucket
      // The model config is read only from this local path, relative to the directory the job was
      // started from.
      listOfLocalSources = List(s"$currentDirectory/config/model.conf")
    }

    // configFile is an Option; the matches below exit when it is None.
    val configModel = Model(new ConfigModel).configFile

    class ConfigurationFromSpark extends sessionConfig {
      var awsKey: Option[String] = _
      var awsSecretKey: Option[String] = _
      var awsSecretToken: Option[String] = _
      var forceRegisterClasses: String = _
      var listOfLocalSources: Option[List[String]] = _
      var cred: Option[Map[String, String]] = _
      var stage: String = _
      var profile: String = _
      var tmpStorageWhenLocal : Option[String] = _
      var existingSession:Boolean = _
      var executorMemory: String = "4GB"

      var kryoClasses : Array[Class[_]] = Array.empty
    }

    // Fields initialised with _ hold null, not None, until assigned; only stage,
    // forceRegisterClasses, existingSession and profile are set below.
    var configCluster = new ConfigurationFromSpark

    configModel match{
      case Some(con) =>
        // Reads mode.stage and spark_session.existing from the model config.
        configCluster.stage = con.getConfig("mode").getString("stage")
        configCluster.forceRegisterClasses = "false"
        configCluster.existingSession = con.getConfig("spark_session").getBoolean("existing")
        configCluster.profile = profileAws

      case None =>
        logg error "FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW"
        // Exits with status 1 so no session is built without a config.
        System exit 1
    }

    val sparkSessionVals = SetSparkRedshiftContext(configCluster)
    val sparkSession: SparkSession = sparkSessionVals.session

    // Prints every Spark conf key/value pair to stdout.
    sparkSession.sparkContext.getConf.getAll.foreach(println)

    //Creating the RedshiftConfig Object
    class RedshiftConfig extends redshiftConfig {
      var secretDwh: Option[String] = _
      var tempRedshift: String = _
      var region: String = _
      var listOfLocalSources: Option[List[String]] = _
      var format: String = _
      var profile: String = _
      var databaseCluster: Option[String] = _
      var databasePort: Option[String] = _
      var dataBaseName: Option[String] = _
      var driverName: String = _
      var connexionType: String = _
      var urlToString: String = _
      // Reuses the credentials the session setup produced rather than loading them again.
      cred = sparkSessionVals.config.cred
      var configSession: sessionConfig = configCluster
      var mainBucket: String = bucket
      var credentialsBucket: String = bucket
      var session: SparkSession = sparkSession
    }

    val configCredentials = new RedshiftConfig

    configModel match{
      case Some(con) =>
        // The secret name comes from the key secretName inside the secretName block.
        configCredentials.secretDwh = Some(con.getConfig("secretName").getString("secretName"))

      case None =>
        logg error "FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW"
        System exit 1
    }

    val languageDetector = LanguageDetector(0.05)
    // The detector is built once on the driver and broadcast, so executors read a shared copy
    // instead of one shipped with each task.
    val ldBcast = sparkSessionVals.session.sparkContext.broadcast(languageDetector)
    // Each text is wrapped in a one-element Java list because detectLanguagesOf takes a Java list.
    val ldUdf = udf((text: String) => ldBcast.value.detectLanguagesOf(List(text).asJava))

    class LanguageConfFormJson extends ConfigFormLevel with JsonConfigInput {
      /**
       * get cannot fail here because the None case above already exited.
       */
      var config = configModel.get.getConfig("sourceDataJson")
      override var id: String = config.getString("id")
      override var inLocation: String = config.getString("inLocation")
      override var outputLocationForm: String = config.getString("locationForm")
      /**
       * The regex list arrives as a Java list and is converted to a Scala List.
       */
      override var regexList: List[String] = config.getStringList("regex").asScala.toList
    }

    // The instance is not kept; the call is made for what building it does.
    new FindLanguage(new LanguageConfFormJson, bucket, sparkSessionVals, ldBcast, ldUdf)

  }

}
