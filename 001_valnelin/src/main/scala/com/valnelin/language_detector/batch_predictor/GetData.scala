/*
 * Builds an optional DataFrame of input rows when constructed, taken from one of two sources. With
 * both a Redshift config and a query, it returns the Redshift result. Otherwise, with a Typesafe
 * config, it reads a text file from S3, samples it and splits each extracted array into an id
 * column and a question column. The remaining listed combinations give None.
 */
package com.valnelin.language_detector.batch_predictor

import com.valnelin.spark.redshift.redshiftConfig
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.functions._
import com.valnelin.spark.redshift.GetRedshiftData

import scala.util.{Failure, Success, Try}
import com.typesafe.config.Config

import org.apache.spark.sql.DataFrame
import scala.collection.mutable.WrappedArray


object GetData{
  /**
   * Forwards to the constructor so callers can omit new, keeping the same None defaults.
   */
  def apply(configModel : Option[Config],
            bucket : String ,
            redshift: Option[redshiftConfig] = None,
            query: Option[String] = None,
           sparkSessionVals : SetSparkRedshiftContext): GetData
  = new GetData(configModel, bucket, redshift, query,sparkSessionVals)
}


class GetData(configModel : Option[Config],
              bucket : String ,
              redshift: Option[redshiftConfig] = None,
              query: Option[String] = None,
              sparkSessionVals : SetSparkRedshiftContext) {

  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  /**
   * Computed once at construction, and case order decides the source: a Redshift config plus a
   * query wins even when a Typesafe config is also given.
   */
  val readData : Option[DataFrame] =
    (redshift, query, configModel) match {
      case (Some(c), Some(q), _) => {
        val redshiftRead = new GetRedshiftData(c, query = Some(q))

        redshiftRead.data match {
          case Some(output) => Some(output)
          case None => None
        }


      }
      case (None, _, Some(c)) => {
        val location = c.getConfig("sourceDataJson").getString("inLocation")
        // If the read throws, for example on a missing path, Try catches it and the Failure branch
        // below returns None.
        val isDataAvailable = Try(sparkSessionVals.session.read.textFile(s"s3a://$location"))
        val getId = udf((form: WrappedArray[String]) =>  form.head)
        val getText = udf((form: WrappedArray[String]) => form.last)

        isDataAvailable match {
          case Success(data) => {
            data.show()
            // Keeps about 30% of lines, without replacement, with the fixed seed 123, so repeated
            // runs on the same input pick the same lines.
            val sampledForms = data.sample(0.3,123)
                              .withColumn("id_plus_text", com.valnelin.language_detector.batch_predictor.AuxClasses.collectTextFromForm(col("value")))
                              .filter("id_plus_text is not null")
            // For an extracted array ["f1","a","b"], the id column named by groupVariable gets
            // "f1" and question gets "b", the last element.
            Some(sampledForms.withColumn(c.getConfig("sourceDataJson").getString("groupVariable"),getId(col("id_plus_text")))
                        .withColumn("question",getText(col("id_plus_text")))
                        .drop("id_plus_text"))
          }
          case Failure(e) => {
            logg.error(s"$e")
            None
          }

        }
      }
      case (_, None, Some(_)) => None
      case (None, None, Some(_)) => None
      case (None, None, None) => None
    }

}
