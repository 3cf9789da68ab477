package com.valnelin.language.online.models

import com.valnelin.language.online.configs.ConfigGetCredentials
import com.valnelin.language.online.connexions.GetS3Client
import org.apache.tika.langdetect.OptimaizeLangDetector
import org.apache.tika.language.detect.LanguageDetector
import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.Failure
import scala.util.Success

object Models {
  /**
    * Load Tika model language detect user prior probabilities. Priors will be load from a S3 csv with the style:
    *
    * {{{
    *   de   ,     de      ,   0.9999999908243341
    *   en   ,     en      ,   0.9999999908243341
    *   es   ,     es      ,   0.9999999908243341
    *                 ...
    * }}}
    * If you want to run without priors you can load an empty file.
    * @param awsAccess aws access credentials
    * @param bucket s3 bucket name
    * @param s3Loc keys file location
    * @return a Tika language detect instance loaded and ready to use.
    */
  def loadTikkaModelWithPriors(awsAccess: ConfigGetCredentials, bucket: String, s3Loc: String): Try[LanguageDetector] = {
    val s3Client = Try(GetS3Client(awsAccess))
    s3Client match {
      case Success(s3Client) =>
        // The BUCKET environment variable, when set, overrides the bucket argument.
        val bucketName = sys.env.getOrElse("BUCKET", bucket)
        Try {
          val fil = s3Client.getObject(bucketName, s3Loc)
          val lines = new java.io.BufferedReader(new java.io.InputStreamReader(fil.getObjectContent)).lines().toArray.map(_.toString)
          // Load prior models
          val prior = lines map { elem =>
            // A row with fewer than three comma-separated fields, or an unparsable probability,
            // throws here, and the surrounding Try turns it into a Failure.
            val elemSplit = elem.split(",")
            (elemSplit(0), (elemSplit(1), elemSplit(2).toFloat: java.lang.Float))
          } toMap
          // The second column is dropped; priors are keyed by the first column. An empty file
          // gives an empty prior map.
          val language = prior map {case (pref, (lang, prob)) => (pref, prob)}
          val languageDetector: LanguageDetector = new OptimaizeLangDetector()
          languageDetector.setShortText(true)
          languageDetector.setPriors(language.asJava).loadModels()
          languageDetector
        }
      // A failure to build the S3 client is returned unchanged.
      case Failure(e) => Failure(e)
    }
  }
}
