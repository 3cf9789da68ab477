// Stand-in for the maker's Spark session library, which no registry serves: called members only.
package com.valnelin.spark.session

import com.amazonaws.auth.profile.ProfilesConfigFile
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._
import scala.util.Try

abstract class sessionConfig {
  var stage: String
  var profile: String
  var tmpStorageWhenLocal: Option[String]
  var listOfLocalSources: Option[List[String]]
  var cred: Option[Map[String, String]]
  var executorMemory: String
  var kryoClasses: Array[Class[_]]
  var existingSession: Boolean
  var awsKey: Option[String]
  var awsSecretKey: Option[String]
  var awsSecretToken: Option[String]
  var forceRegisterClasses: String
}

/** Builds the SparkSession from the config and hands the AWS profile's keys to s3a. */
class SetSparkRedshiftContext(val config: sessionConfig) {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)

  // The profile is read from the AWS credentials file (AWS_CREDENTIAL_PROFILES_FILE is honoured).
  config.cred = Try(new ProfilesConfigFile().getAllBasicProfiles.asScala.get(config.profile)).toOption.flatten.map { p =>
    Map("AWS_ACCESS_KEY_ID" -> p.getAwsAccessIdKey, "AWS_SECRET_ACCESS_KEY" -> p.getAwsSecretAccessKey,
      "AWS_SESSION_TOKEN" -> p.getAwsSessionToken)
  }
  if (config.cred.isEmpty) logg.warn(s"AWS profile ${config.profile} not found")

  private val conf = new SparkConf()
    .setAppName("language-detector")
    .set("spark.executor.memory", config.executorMemory)
    .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    .set("spark.kryo.registrationRequired", config.forceRegisterClasses)
    .registerKryoClasses(config.kryoClasses)
  if (config.stage == "local") conf.setMaster("local[*]")
  config.cred.foreach { c =>
    conf.set("spark.hadoop.fs.s3a.access.key", c("AWS_ACCESS_KEY_ID"))
      .set("spark.hadoop.fs.s3a.secret.key", c("AWS_SECRET_ACCESS_KEY"))
    Option(c("AWS_SESSION_TOKEN")).foreach { token =>
      conf.set("spark.hadoop.fs.s3a.session.token", token)
        .set("spark.hadoop.fs.s3a.aws.credentials.provider", "org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider")
    }
  }

  val session: SparkSession = SparkSession.builder().config(conf).getOrCreate()
}

object SetSparkRedshiftContext {
  def apply(config: sessionConfig): SetSparkRedshiftContext = new SetSparkRedshiftContext(config)
}
