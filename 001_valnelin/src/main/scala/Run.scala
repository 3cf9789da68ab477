/*
 * Entry point for a Spark batch job: it picks an AWS profile from the environment, loads the model
 * configuration, builds a Spark session from it, then assembles Redshift settings around that
 * session and hands everything to FindLanguage. The steps must run in this order because each
 * later object reads values set earlier. The session needs the stage and existing-session flag
 * from the config, and the Redshift settings need the session and its credentials. A missing
 * configuration ends the process with exit code 1 before any session is built.
 */
import com.valnelin.language_detector.batch_predictor.FindLanguage
import com.valnelin.spark.model.{Model, modelConfig}
import org.apache.spark.sql.SparkSession
import com.valnelin.spark.redshift.redshiftConfig
import org.apache.log4j.{Level, Logger}
import com.valnelin.spark.session.{sessionConfig, SetSparkRedshiftContext}
import java.io.File
import com.typesafe.config.Config
import scala.util.{Failure, Success, Try}

object Run {

  def main(args: Array[String]): Unit = {
    lazy val logg: Logger = Logger.getLogger(getClass.getName)

    // WARN is set explicitly so the warn messages below are emitted.
    logg.setLevel(Level.WARN)
    logg.warn("Starting Feature Creation stage for the use case segmentation .....")
    // The model config is looked up under this directory, so the job must start from the folder
    // that holds config/model.conf.
    val currentDirectory = new File(".").getCanonicalPath
    val bucket = "example-bucket/sample-path"

    // Check if we are running on airflow or locally.
    val profileAws = Try(sys.env("data")) match {
        // sys.env throws when the variable is unset, and Try turns that into the Failure case; for
        // example data=x gives profile x, while an unset variable gives data-tmp.
        case Success(s1) =>
          s1
        case Failure(e) =>
          logg.warn(s"Couldn't find airflow-profile profile ${e.getMessage} ")
          logg.warn("Folding back to data-tmp profile")
          "data-tmp"
      }

    /**
      * *****************************************************************************
      * **************************CONTEXT CONFIGURATION*****************************
      * ****************************************************************************
      * ****************************************************************************
      */
    class ConfigurationFromSpark extends sessionConfig {
      /**
       * Fields assigned _ start as null (false for the Boolean), not None, until they are filled
       * from the config below; only executorMemory and kryoClasses get real values here.
       */
      override var stage: String = _
      override var profile: String = _
      override var tmpStorageWhenLocal: Option[String] = _
      override var listOfLocalSources: Option[List[String]] = _
      override var cred: Option[Map[String, String]] = _
      override var executorMemory: String = "4GB"
      override var kryoClasses: Array[Class[_]] = Array.empty[Class[_]]
      override var existingSession: Boolean = _
      override var awsKey: Option[String] = _
      override var awsSecretKey: Option[String] = _
      override var awsSecretToken: Option[String] = _
      override var forceRegisterClasses: String = _
    }
    class ConfigModel extends modelConfig {
      override var profile: String = profileAws
      override var configBucket: String = bucket
      listOfLocalSources = List(s"$currentDirectory/config/model.conf")
    }
    // A None here stops the job in both matches that follow.
    val configModel: Option[Config] = Model(new ConfigModel).configFile
    var configCluster = new ConfigurationFromSpark
    configModel match {
      case Some(con: Config) =>
        // Reads mode.stage and spark_session.existing; a missing key makes the Typesafe getter
        // throw ConfigException rather than return a default.
        configCluster.stage = con.getConfig("mode").getString("stage")
        configCluster.forceRegisterClasses = "false"
        configCluster.existingSession = con.getConfig("spark_session").getBoolean("existing")
        configCluster.profile = profileAws
      case None =>
        logg.error("FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW")
        System.exit(1)
    }

    /**
      * ******************************************************************************
      * ***************************SPARK CONTEXT SET****************************
      * ******************************************************************************
      * ******************************************************************************
      * */
    val sparkSessionVals = SetSparkRedshiftContext(configCluster)
    // Marked implicit so any call in main that takes an implicit SparkSession receives this one.
    implicit val sparkSession: SparkSession = sparkSessionVals.session
    // Prints every Spark configuration key/value pair to stdout, bypassing the logger level.
    sparkSession.sparkContext.getConf.getAll.foreach(println)
    /**
      * ********************************************************************************
      * ***************** REDSHIFT CONTEXTS *******************************************
      * ********************************************************************************
      * ********************************************************************************
      */
    class RedshiftConfig extends redshiftConfig {
      /**
       * Only the members assigned values in this class or set below carry data; the rest stay
       * null.
       */
      override var secretDwh: Option[String] = _
      override var tempRedshift: String = _
      override var region: String = _
      override var listOfLocalSources: Option[List[String]] = _
      override var format: String = _
      override var profile: String = _
      override var databaseCluster: Option[String] = _
      override var databasePort: Option[String] = _
      override var dataBaseName: Option[String] = _
      override var driverName: String = _
      override var connexionType: String = _
      override var urlToString: String = _
      // Runs as a constructor statement, copying the credentials resolved while the session was
      // built.
      cred = sparkSessionVals.config.cred
      override var configSession: sessionConfig = configCluster
      override var mainBucket: String = bucket
      override var credentialsBucket: String = bucket
      override var session: SparkSession = sparkSession
    }
    val configCredentials = new RedshiftConfig
    configModel match {
      case Some(con: Config) =>
        // secretDwh is read from secretName.secretName in the model config.
        configCredentials.secretDwh = Some(con.getConfig("secretName").getString("secretName"))
      case None =>
        logg.error(
          "FOR THIS MODEL A CONFIGURATION FILE IS NEEDED . THE PROGRAM WILL FINISHED NOW"
        )
        System.exit(1)
    }



    /**
    *************************************************************************************
    **************************ACTUAL PROCESSING*****************************************
    *************************************************************************************
    *************************************************************************************
    */
    new FindLanguage(configModel, bucket, configCredentials, sparkSessionVals)
  }
}
