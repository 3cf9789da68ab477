// Stand-in for the maker's Redshift library, which no registry serves: called members only.
// The warehouse is any JDBC database (PostgreSQL here) described by the secret.
package com.valnelin.spark.redshift

import com.valnelin.spark.session.sessionConfig
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

abstract class redshiftConfig {
  var secretDwh: Option[String]
  var tempRedshift: String
  var region: String
  var listOfLocalSources: Option[List[String]]
  var format: String
  var profile: String
  var databaseCluster: Option[String]
  var databasePort: Option[String]
  var dataBaseName: Option[String]
  var driverName: String
  var connexionType: String
  var urlToString: String
  var configSession: sessionConfig
  var mainBucket: String
  var credentialsBucket: String
  var session: SparkSession
  var cred: Option[Map[String, String]] = None
}

/** Runs the query on the warehouse that the secret (JSON: url, user, password) at s3a://credentialsBucket/secretDwh names. */
class GetRedshiftData(config: redshiftConfig, query: Option[String]) {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)

  val data: Option[DataFrame] = Try {
    val secret = Json.parse(config.session.read.textFile(s"s3a://${config.credentialsBucket}/${config.secretDwh.get}")
      .collect().mkString("\n"))
    config.session.read.format("jdbc")
      .option("url", (secret \ "url").as[String])
      .option("user", (secret \ "user").as[String])
      .option("password", (secret \ "password").as[String])
      .option("query", query.get)
      .load()
  } match {
    case Success(df) => Some(df)
    case Failure(e) =>
      logg.error(s"Couldn't read from the warehouse: $e")
      None
  }
}
