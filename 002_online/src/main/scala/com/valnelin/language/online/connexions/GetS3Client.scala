/*
 * Builds an S3 client for conf.region, first trying the access key, secret and session token that
 * GetAwsCredentials reads from the named local profile, otherwise using a builder given only the
 * region. The vals run in declaration order at construction: foundMap feeds checkGoodCredentials,
 * whose Option decides client. Each failure path logs and yields None instead of throwing, so the
 * fallback gets its chance.
 */
package com.valnelin.language.online.connexions

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicSessionCredentials}
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.valnelin.language.online.configs.ConfigGetCredentials
import org.slf4j.{Logger, LoggerFactory}

import scala.util.{Failure, Success, Try}

class GetS3Client(conf: ConfigGetCredentials){

    val logger: Logger = LoggerFactory.getLogger("jsonLogger")

    val foundMap = GetAwsCredentials(conf)
    /**
     * An empty map means no profile was given, the profile was absent, or the credentials file
     * could not be read; a non-empty one holds all three keys.
     */
    val checkGoodCredentials: Option[AmazonS3] = foundMap.isEmpty match {
        case false =>
            //create a client with those credentials
            val credentials = Try{
                new BasicSessionCredentials(foundMap("AWS_ACCESS_KEY_ID"), foundMap("AWS_SECRET_ACCESS_KEY"),
                    foundMap("AWS_SESSION_TOKEN"))
            }

            credentials match{
                case Success(crSuc)=>
                    //if credentials were fine
                    Try{
                        //test if building the client went good
                        AmazonS3ClientBuilder.standard()
                            .withRegion(conf.region)
                            .withCredentials(new AWSStaticCredentialsProvider(crSuc))
                            .build()
                    } match {
                        // The test client is discarded; a fresh client with the same region and
                        // credentials is built and returned.
                        case Success(_) =>
                            //the client was build with the credentials and will be used as the client
                            logger.warn("Credentials OK")
                            Some(AmazonS3ClientBuilder.standard()
                                .withRegion(conf.region)
                                .withCredentials(new AWSStaticCredentialsProvider(crSuc))
                                .build())

                        case Failure(e)=>
                            logger.warn("Credentials WRONG")
                            logger.info(s"not right credentials : ${e.getMessage}")
                            None
                    }
                case Failure(e)=>
                    logger.info(s"Couldn't build a Credentials provider with  : ${e.getMessage}")
                    None
            }
        case true =>
            logger.info(s"No local credential file is being provided")
            None
    }

    /**
     * Some passes through unchanged; None from any branch above falls through to the region-only
     * builder.
     */
    val client: AmazonS3 = checkGoodCredentials match {
        case Some(cre) =>
        //if credentials were fine
        cre
        case None =>
        //if find credentials did not return correct credentials, we use the DefaultAWSCredentialsProviderChain()
        AmazonS3ClientBuilder.standard()
            .withRegion(conf.region)
            .build()
    }

}

object GetS3Client{
    /**
     * Only the client escapes; each call reads credentials and builds clients anew.
     */
    def apply(conf: ConfigGetCredentials): AmazonS3 = new GetS3Client(conf).client
}
