/*
 * Serves the backend's HTTP API on a Vert.x server. startFuture reads LICENSE_TYPE, records
 * license state in the verticle context (ctx), then builds either a full router or a reduced one
 * that serves only the license and health routes, and binds it through startServer. Route handlers
 * take dsId, lensId and the body from the request and pass the response object to one of the
 * provider objects held in fields. Those providers write the reply themselves, using futures run
 * by blockingContext on Vert.x worker threads. Many routes run licenseChecker.enforceLicense
 * first, and several internal paths reuse a public path's handler without that step.
 */
package biz.evlatra.suite.backend.http

import java.util.Date
import java.util.concurrent.Executor

import biz.evlatra.suite.backend.db.connection.{ConnectionProvider, ConnectionPool, ConnectionTester, InvalidConnectionError, InvalidInfoError}
import biz.evlatra.suite.backend.http.ApiPaths._
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesCache, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.http.provider._
import biz.evlatra.suite.backend.utils.{HasMessage, IriChecks}
import io.vertx.core.http.HttpMethod
import io.vertx.lang.scala.ScalaVerticle
import io.vertx.scala.core.http.HttpServerOptions
import io.vertx.scala.ext.web.handler.BodyHandler
import io.vertx.scala.ext.web.{Router, RoutingContext}

import scala.concurrent.{ExecutionContext, Future}

/**
 * One instance holds every provider and cache below, so all routes of this verticle share the same
 * fetchers, connection pool and lens caches, and any invalidation reaches all routes.
 */
class HttpVerticle extends ScalaVerticle {

  // Runs the providers' futures on Vert.x worker threads
  private lazy implicit val blockingContext: ExecutionContext = ExecutionContext.fromExecutor(
    new BlockingExecutor
  )

  /**
   * The fetchers receive a function instead of the vertx value, so vertx is read each time they
   * call it rather than when this field is initialised.
   */
  private val metadataFetcher = new DbMetadataFetcher(() => vertx)
  private val credentialFetcher = new CredentialFetcher(() => vertx)
  private val propertiesFetcher = new CustomPropertiesFetcher(() => vertx)
  /**
   * A single pool is handed to every provider that opens database connections, and stop() clears
   * it.
   */
  private val connectionPool: ConnectionProvider = new ConnectionPool
  /**
   * The PUT lens-definition route writes into this cache, and the same instance is given to
   * convertedLensProvider, so definitions stored there are visible to that provider.
   */
  private val lensStore = new ConvertedLensCache
  private val convertedLensProvider = new ConvertedLensProvider(credentialFetcher, lensStore, metadataFetcher, connectionPool, propertiesFetcher)
  /**
   * Both expandedLensProvider and lensResultProvider receive convertedLensProvider, so they build
   * on the same converted-lens instance instead of separate copies.
   */
  private val expandedLensProvider = new ExpandedLensProvider(metadataFetcher, credentialFetcher, convertedLensProvider, connectionPool, propertiesFetcher)
  private val lensResultProvider = new LensResultProvider(credentialFetcher, metadataFetcher, convertedLensProvider, connectionPool, propertiesFetcher)
  private val columnValuesProvider = new LensConversionHandler(credentialFetcher, metadataFetcher, convertedLensProvider, connectionPool, propertiesFetcher)
  private val datasetProvider = new DBMetadataProvider(credentialFetcher, metadataFetcher, connectionPool, propertiesFetcher)
  private val configProvider = new ProviderHolder
  private val dataLoader = new R2rmlResponder(expandedLensProvider, credentialFetcher, convertedLensProvider, metadataFetcher, connectionPool, propertiesFetcher)
  private val schemaLoader = new OntologyConverter
  private val mappingLoader = new MappingRequestHandler(metadataFetcher, credentialFetcher, connectionPool, propertiesFetcher)
  private val configStore = new EmptyProvider
  private val licenseChecker = new LicenseDetailProvider
  private val datasetRemover = new ConnectionRefreshProvider(credentialFetcher, connectionPool)


  /**
   * Binds the router to an HTTP server and returns a future that completes once the port is
   * listening, or fails if the bind fails. startFuture returns this future, so verticle deployment
   * waits on it.
   */
  private def startServer(router: Router) = {

    // PROCESS_SERVICE_PORT falls back to 8666 when unset and also when it is not a number. For
    // example, "abc" throws NumberFormatException and yields 8666.
    val port = try {
      sys.env.getOrElse("PROCESS_SERVICE_PORT", "8666").toInt
    } catch {
      case _: NumberFormatException => 8666
    }

    val host = sys.env.getOrElse("PROCESS_SERVICE_HOST", "0.0.0.0")

    vertx
      .createHttpServer(HttpServerOptions()
        .setTcpKeepAlive(true)
      )
      .requestHandler(r => router.accept(r))
      .listenFuture(port = port, host = host)
      .map { server =>
        // actualPort is the port the server actually bound, which is the one reported here. The
        // map runs on the verticle's own executionContext, not blockingContext.
        println(s"""httpServer connected on port: ${server.actualPort}
             |""".stripMargin)
      }(executionContext)
  }

  /**
   * Every branch ends by starting a server, so deployment never fails because of licensing alone.
   * A missing or unknown type leaves an "error" entry in ctx, and licenseChecker receives ctx
   * before either server is built.
   */
  override def startFuture(): Future[_] = {
    // LICENSE_TYPE is "ontopic" or "aws"; when it is missing or unknown only the license routes are served
    Option(System.getenv("LICENSE_TYPE")) match {
      case None =>
        ctx.put("error", "Missing environment variable LICENSE_TYPE")
        licenseChecker.setContext(ctx)
        startUnlicensedServer()
      case Some("ontopic") =>
        licenseChecker.loadLicense(ctx)
        startLicensedServer()
      case Some("aws") =>
        licenseChecker.checkAwsProductCode(ctx)
        startLicensedServer()
      case Some(_) =>
        ctx.put("error", "Unknown license type")
        licenseChecker.setContext(ctx)
        startUnlicensedServer()
    }
  }

  /**
   * Vert.x tries routes in the order they are added. On each route, BodyHandler comes before any
   * handler that reads the body, because without it getBodyAsString would be empty and mkString
   * would turn that into "".
   */
  private def startLicensedServer() = {

    val router = Router.router(vertx)

    router
      .get(ApiPaths.getMappingPath)
      .handler(
        _.response().end(getHelloMessage())
      )

    // ordered = false lets concurrent health checks run in parallel on worker threads instead of
    // queuing one after another.
    router
      .route(HttpMethod.GET, getHealthcheckPath)
      .handler(BodyHandler.create)
      .blockingHandler(r => r.response().end(), ordered = false)
    router
      .route(HttpMethod.POST, getLicenseImportPath).consumes("text/plain")
      .handler(BodyHandler.create)
      .blockingHandler(handleLicenseSubmit, ordered = false)

    // Each dataset-load, conversion and ontology-export route comes in two forms. The public path
    // adds enforceLicense; the internal-process path calls the same handler without it.
    router
      .route(HttpMethod.POST, getMappingR2rmlPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler(handleDatasetLoad)
    router
      .route(HttpMethod.POST, getInternalProcessMappingR2rmlPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(handleDatasetLoad)
    router
      .route(HttpMethod.POST, getMappingLensFreeR2rmlPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler(handleDatasetLoadForced)
    router
      .route(HttpMethod.POST, getInternalProcessMappingLensFreeR2rmlPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(handleDatasetLoadForced)

    router
      .route(HttpMethod.GET, getInternalProcessMetadataExtractIdsPath + "/:dsId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        // getParam returns an Option, and mkString turns a missing parameter into "" rather than
        // failing.
        val dsId = context.request().getParam("dsId").mkString
        datasetProvider.getMetadataIds(context.response(), dsId)(blockingContext)
      }
    router
      .route(HttpMethod.GET, getInternalProcessMetadataExtractParametersPath + "/:dsId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val dsId = context.request().getParam("dsId").mkString
        datasetProvider.getParameters(context.response(), dsId)(blockingContext)
      }
    // Unlike the ids and parameters routes, this internal relation route and the following
    // metadata route have no enforceLicense step.
    router
      .route(HttpMethod.POST, getInternalProcessMetadataExtractRelationPath + "/:dsId")
      .handler(BodyHandler.create)
      .handler { context =>
        val dsId = context.request().getParam("dsId").mkString
        val body = context.getBodyAsString().mkString
        datasetProvider.getMetadataForLens(context.response(), dsId, body)(blockingContext)
      }
    router
      .route(HttpMethod.GET, getInternalProcessDbExtractMetadataPath + "/:dsId")
      .handler(BodyHandler.create)
      .handler { context =>
        val dsId = context.request().getParam("dsId").mkString
        datasetProvider.getMetadata(context.response(), dsId)(blockingContext)
      }

    router
      .route(HttpMethod.PUT, getInternalProcessLensDefinitionPath + "/:dsId/:lensId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        // The lens JSON is kept unchanged under (dsId, lensId), and the empty reply is sent
        // straight away on the event loop.
        val body = context.getBodyAsString().mkString
        val request = context.request()
        val dsId = request.getParam("dsId").mkString
        val lensId = request.getParam("lensId").mkString
        lensStore.store(dsId, lensId, body)
        context.response().end()
      }
    router
      .route(HttpMethod.GET, getInternalProcessLensResultsPath + "/:dsId/:lensId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val request = context.request()
        val lensId = request.getParam("lensId").mkString
        val dsId = request.getParam("dsId").mkString
        lensResultProvider.serveLens(context.response(), lensId, dsId)(blockingContext)
      }
    router
      .route(HttpMethod.GET, getInternalProcessLensExpansionPath + "/:dsId/:lensId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val request = context.request()
        val lensId = request.getParam("lensId").mkString
        val dsId = request.getParam("dsId").mkString
        expandedLensProvider.getExpandedLens(context.response(), lensId, dsId)(blockingContext)
      }

    router
      .route(HttpMethod.POST, getLensesConversionPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler(handleMappingUpdate)
    router
      .route(HttpMethod.POST, getInternalProcessLensesConversionPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(handleMappingUpdate)

    // The column parameter is passed through unchanged, together with dsId and lensId, to the
    // conversion handler.
    router
      .route(HttpMethod.GET, getLensesNaturalDatatypePath + "/:dsId/:lensId/:column")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val request = context.request()
        val dsId = request.getParam("dsId").mkString
        val lensId = request.getParam("lensId").mkString
        val column = request.getParam("column").mkString
        columnValuesProvider.respondWithConversion(context.response(), dsId, lensId, column)(blockingContext)
      }

    router
      .route(HttpMethod.POST, getOntologyExportConversionPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler(handleSchemaUpdate)
    router
      .route(HttpMethod.POST, getInternalProcessOntologyExportConversionPath + "/:dsId").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(handleSchemaUpdate)

    router
      .route(HttpMethod.POST, getOntologyConvertExternalPath)
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val body = context.getBodyAsString().mkString
        val contentType = context.request().getHeader("Content-Type")
        val response = context.response()
        // The request's Content-Type chooses how the uploaded ontology is parsed. Without that
        // header, the request is rejected with 400 and the parser is not called.
        contentType
          .map(schemaLoader.parseOntologyFile(response, _, body)(blockingContext))
          .getOrElse(response.setStatusCode(400).end("Content-Type header is required"))
      }
    router
      .route(HttpMethod.POST, getMappingConvertExternalPath + "/:dsId/:lensSchema")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .handler { context =>
        val body = context.getBodyAsString().mkString
        val request = context.request()
        val contentType = request.getHeader("Content-Type")
        val dsId = request.getParam("dsId").mkString
        val lensSchema = request.getParam("lensSchema").mkString
        val response = context.response()
        // The same Content-Type rule applies to mapping uploads. dsId and lensSchema come from the
        // path.
        contentType
          .map(mappingLoader.handle(response, dsId, _, lensSchema, body)(blockingContext))
          .getOrElse(response.setStatusCode(400).end("Content-Type header is required"))
      }

    router
      .route(HttpMethod.POST, getMappingIriPath + "/:onlyAbsoluteIRI").consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .blockingHandler { context =>
        // Scala's toBoolean accepts only "true" or "false", ignoring case; any other path value
        // throws inside this handler.
        val onlyAbsoluteIri = context.request().getParam("onlyAbsoluteIRI").mkString.toBoolean
        val body = context.getBodyAsString().mkString
        val response = context.response()
        // A Right carries the result string sent back as plain text. A Left is reported as status
        // 500 with its message.
        IriChecks.validateIri(body, onlyAbsoluteIri) match {
          case Right(result: String) =>
            response.putHeader("Content-Type", "text/plain").end(result)
          case Left(error: HasMessage) =>
            response.setStatusCode(500).end(error.message)
        }
      }
    router
      .route(HttpMethod.POST, getProcessDbConnectionPath).consumes("application/json")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .blockingHandler({ context =>
        val body = context.getBodyAsString().mkString
        val response = context.response()
        // Bad credentials give 400 and a failed connection gives 500. Both carry the
        // Part-Of-Regular-Workflow header so the caller can tell them apart from unexpected
        // errors.
        ConnectionTester.connectFromJson(body) match {
          case Right(result) =>
            response.putHeader("Content-Type", "text/plain").end(result)
          case Left(error) =>
            error match {
              case invalidInfo: InvalidInfoError =>
                response.setStatusCode(400).putHeader("Part-Of-Regular-Workflow", "true")
                  .end(s"Invalid input credentials ${invalidInfo.message}")
              case invalidConnection: InvalidConnectionError =>
                response.setStatusCode(500).putHeader("Part-Of-Regular-Workflow", "true")
                  .end(invalidConnection.message)
            }
        }
      }, ordered = false)
    router
      .route(HttpMethod.GET, getCacheInvalidatePath + "/:dsId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .blockingHandler({ context =>
        // Every per-dataset cache is cleared for this dsId in turn: custom properties,
        // credentials, database metadata, then the expanded, converted and result lens caches.
        // Lens caches are cleared by prefix, so all lenses of the dataset go at once.
        val dsId = context.request().getParam("dsId").mkString
        CustomPropertiesCache.getCache.invalidate(dsId)
        CredentialFetcher.invalidateCredentials(dsId)
        DbMetadataFetcher.invalidate(dsId)
        expandedLensProvider.invalidatePrefix(dsId)
        convertedLensProvider.invalidateByPrefix(dsId)
        lensResultProvider.invalidateLens(dsId)
        context.response().end()
      }, ordered = false)
    router
      .route(HttpMethod.GET, getLicensePath)
      .handler(BodyHandler.create)
      .blockingHandler(handleLicenseInfo, ordered = false)
    // refreshConnection gets the response object and writes the reply itself, so this handler does
    // not end the response.
    router
      .route(HttpMethod.DELETE, getInternalProcessDbConnectionPath + "/:dsId")
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .blockingHandler({ context =>
        val dsId = context.request().getParam("dsId").mkString
        datasetRemover.refreshConnection(context.response(), dsId)(blockingContext)
      }, ordered = false)

    startServer(router)
  }

  /**
   * Only the license info, health check and license import routes exist here, so every other path
   * gets the router's default not-found reply.
   */
  private def startUnlicensedServer() = {

    val router = Router.router(vertx)

    router
      .route(HttpMethod.GET, getLicensePath)
      .handler(BodyHandler.create)
      .handler(licenseChecker.enforceLicense)
      .blockingHandler(handleLicenseInfo, ordered = false)

    router
      .route(HttpMethod.GET, getHealthcheckPath)
      .handler(BodyHandler.create)
      .blockingHandler(r => r.response().end(), ordered = false)

    router
      .route(HttpMethod.POST, getLicenseImportPath).consumes("text/plain")
      .handler(BodyHandler.create)
      .blockingHandler(handleLicenseSubmit, ordered = false)

    startServer(router)
  }

  /**
   * Clears the connection pool on undeploy. The lens and metadata caches are not touched here.
   */
  override def stop(): Unit = {
    connectionPool.invalidateAll()
  }

  private def handleDatasetLoad(context: RoutingContext): Unit = {

    val dsId = context.request.getParam("dsId").mkString
    val body = context.getBodyAsString().mkString

    // useDefinitions = false is the only difference from handleDatasetLoadForced, which passes
    // true for the lens-free paths.
    dataLoader.serveR2rml(context.response(), dsId, body, useDefinitions = false)(blockingContext)
  }

  private def handleDatasetLoadForced(context: RoutingContext): Unit = {

    val dsId = context.request.getParam("dsId").mkString
    val body = context.getBodyAsString().mkString

    dataLoader.serveR2rml(context.response(), dsId, body, useDefinitions = true)(blockingContext)
  }

  private def handleMappingUpdate(context: RoutingContext): Unit = {

    val dsId = context.request.getParam("dsId").mkString
    val body = context.getBodyAsString().mkString

    // The request body goes to convertedLensProvider, which writes the converted lenses to the
    // response itself.
    convertedLensProvider.respondWithLenses(context.response(), dsId, body)(blockingContext)
  }

  private def handleSchemaUpdate(context: RoutingContext): Unit = {

    val dsId = context.request.getParam("dsId").mkString
    val body = context.getBodyAsString().mkString

    schemaLoader.convertOntology(context.response(), dsId, body)(blockingContext)
  }

  /**
   * Reads the license values stored in ctx by licenseChecker. The casts assume those keys hold a
   * String or Date. A key that was never stored gives null, which is passed through as is.
   */
  private def handleLicenseInfo(context: RoutingContext): Unit = {

    val licenseType = ctx.get("licenseType").asInstanceOf[String]
    val licenseFormat = ctx.get("licenseFormat").asInstanceOf[String]
    val expiryDate = ctx.get("expiryDate").asInstanceOf[Date]
    val edition= ctx.get("edition").asInstanceOf[String]

    LicenseDetailProvider.sendLicenseType(context.response(), licenseType, licenseFormat, expiryDate, edition)
  }

  /**
   * The body is passed as an Option without mkString, so importLicense decides what to do when the
   * body is missing.
   */
  private def handleLicenseSubmit(context: RoutingContext): Unit = {

    val response = context.response()
    val body = context.getBodyAsString()

    licenseChecker.importLicense(response, body)
  }

  /**
   * Adapts vertx.executeBlocking to a java Executor so that ExecutionContext.fromExecutor can wrap
   * it. ordered = false lets submitted tasks run in parallel on the worker pool instead of one at
   * a time.
   */
  final class BlockingExecutor extends Executor {
    override def execute(runnable: Runnable): Unit = {
      vertx.executeBlocking(() => runnable.run(), ordered = false)
    }
  }
}
