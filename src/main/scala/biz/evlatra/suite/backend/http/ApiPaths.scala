/*
 * Builds the fixed URL paths for the HTTP endpoints as string constants. Each constant is formed
 * by interpolating a segment onto one of three root prefixes (process, internal store, internal
 * process) or onto an intermediate path built from them. All constants are private and are reached
 * through parameterless getters, so callers see only the final paths while the intermediate
 * prefixes stay internal. Values are set once when the object is first accessed and never change
 * afterwards.
 */
package biz.evlatra.suite.backend.http

/** All the HTTP paths used in the API endpoints. */
object ApiPaths {

  /**
   * Vals in an object are initialized top to bottom, so every prefix must be declared above the
   * paths that interpolate it. A forward reference would be read while still null and embed the
   * text "null" in the path.
   */
  private val processApiBase = "/process-api"

  private val lensBase = s"$processApiBase/lens"

  private val lensesBase = s"$processApiBase/lenses"
  /**
   * Resolves to "/process-api/lenses/conversion"; changing lensesBase moves both lenses endpoints
   * together.
   */
  private val lensesConversionPath = s"$lensesBase/conversion"
  private val lensesNaturalDatatypePath = s"$lensesBase/natural-datatype"

  private val mappingPath = s"$processApiBase/mapping"
  /**
   * The mapping subpaths share mappingPath, for example "/process-api/mapping/r2rml". mappingPath
   * itself is also exposed through getMappingPath.
   */
  private val mappingR2rmlPath = s"$mappingPath/r2rml"
  private val mappingLensFreeR2rmlPath = s"$mappingPath/lens-free-r2rml"
  private val mappingConvertExternalPath = s"$mappingPath/convert-external"
  private val mappingIriPath = s"$mappingPath/iri"

  private val ontologyPath = s"$processApiBase/ontology"
  private val ontologyConvertExternalPath = s"$ontologyPath/convert-external"
  private val ontologyExportConversionPath = s"$ontologyPath/export-conversion"

  private val internalStoreApiBase = "/internal-store-api"
  private val internalStoreDbconnPath = s"$internalStoreApiBase/dbconn"
  /**
   * Written with a literal "db/metadata" segment rather than a separate db prefix, giving
   * "/internal-store-api/db/metadata".
   */
  private val internalStoreDbMetadataPath = s"$internalStoreApiBase/db/metadata"

  /**
   * Not a path: plain text returned unchanged by getHelloMessage.
   */
  private val helloMessage = "hello world"

  private val internalProcessApiBase = "/internal-process-api"
  private val internalProcessDbPath = s"$internalProcessApiBase/db"
  private val internalProcessMetadataPath = s"$internalProcessApiBase/metadata"

  private val internalProcessMappingPath = s"$internalProcessApiBase/mapping"
  /**
   * Yields "/internal-process-api/mapping/r2rml", repeating the public mapping layout under the
   * internal root.
   */
  private val internalProcessMappingR2rmlPath = s"$internalProcessMappingPath/r2rml"
  private val internalProcessMappingLensFreeR2rmlPath = s"$internalProcessMappingPath/lens-free-r2rml"

  private val internalProcessOntologyPath = s"$internalProcessApiBase/ontology"
  private val internalProcessOntologyExportConversionPath = s"$internalProcessOntologyPath/export-conversion"

  private val internalProcessLensesPath = s"$internalProcessApiBase/lenses"

  private val internalProcessLensPath = s"$internalProcessApiBase/lens"
  /**
   * The expansion, definition and results paths hang off the singular lens prefix, for example
   * "/internal-process-api/lens/expansion". The conversion path below hangs off the plural lenses
   * prefix instead: "/internal-process-api/lenses/conversion".
   */
  private val internalProcessLensExpansionPath = s"$internalProcessLensPath/expansion"
  private val internalProcessLensDefinitionPath = s"$internalProcessLensPath/definition"
  private val internalProcessLensResultsPath = s"$internalProcessLensPath/results"

  private val internalProcessLensesConversionPath = s"$internalProcessLensesPath/conversion"
  private val internalProcessMetadataExtractIdsPath = s"$internalProcessMetadataPath/extract-ids"
  private val internalProcessMetadataExtractRelationPath = s"$internalProcessMetadataPath/extract-relation"
  private val internalProcessMetadataExtractParametersPath = s"$internalProcessMetadataPath/extract-parameters"
  private val internalProcessDbExtractMetadataPath = s"$internalProcessDbPath/extract-metadata"
  /**
   * Spelled out from the root instead of using internalProcessDbPath, but it resolves under the
   * same prefix: "/internal-process-api/db/connection".
   */
  private val internalProcessDbConnectionPath = s"$internalProcessApiBase/db/connection"
  private val cachePath = s"$processApiBase/cache"
  private val cacheInvalidatePath = s"$cachePath/invalidate"
  private val licensePath = s"$processApiBase/license"
  private val licenseImportPath = s"$licensePath/import"
  private val healthcheckPath = s"$processApiBase/healthcheck"
  private val processDbPath = s"$processApiBase/db"
  private val processDbConnectionPath = s"$processDbPath/connection"
  /**
   * Nested under the dbconn path, giving "/internal-store-api/dbconn/custom-properties".
   */
  private val internalStoreCustomPropertiesPath = s"$internalStoreDbconnPath/custom-properties"

  /**
   * Each getter returns the constant fixed at initialization, so repeated calls give the same
   * string. Prefixes without a getter, such as lensesBase, can't be reached from outside.
   */
  def getLensesConversionPath(): String = lensesConversionPath
  def getLensesNaturalDatatypePath(): String = lensesNaturalDatatypePath

  def getMappingPath(): String = mappingPath
  def getMappingR2rmlPath(): String = mappingR2rmlPath
  def getMappingLensFreeR2rmlPath(): String = mappingLensFreeR2rmlPath
  def getMappingConvertExternalPath(): String = mappingConvertExternalPath
  def getMappingIriPath(): String = mappingIriPath

  def getOntologyConvertExternalPath(): String = ontologyConvertExternalPath
  def getOntologyExportConversionPath(): String = ontologyExportConversionPath

  def getInternalStoreDbconnPath(): String = internalStoreDbconnPath
  def getInternalStoreDbMetadataPath(): String = internalStoreDbMetadataPath

  def getHelloMessage(): String = helloMessage

  def getInternalProcessMappingR2rmlPath(): String = internalProcessMappingR2rmlPath
  def getInternalProcessMappingLensFreeR2rmlPath(): String = internalProcessMappingLensFreeR2rmlPath

  def getInternalProcessOntologyExportConversionPath(): String = internalProcessOntologyExportConversionPath

  def getInternalProcessLensExpansionPath(): String = internalProcessLensExpansionPath
  def getInternalProcessLensDefinitionPath(): String = internalProcessLensDefinitionPath
  def getInternalProcessLensResultsPath(): String = internalProcessLensResultsPath

  def getInternalProcessLensesConversionPath(): String = internalProcessLensesConversionPath
  def getInternalProcessMetadataExtractIdsPath(): String = internalProcessMetadataExtractIdsPath
  def getInternalProcessMetadataExtractRelationPath(): String = internalProcessMetadataExtractRelationPath
  def getInternalProcessMetadataExtractParametersPath(): String = internalProcessMetadataExtractParametersPath
  def getInternalProcessDbExtractMetadataPath(): String = internalProcessDbExtractMetadataPath
  def getInternalProcessDbConnectionPath(): String = internalProcessDbConnectionPath
  def getCacheInvalidatePath(): String = cacheInvalidatePath
  def getLicensePath(): String = licensePath
  def getLicenseImportPath(): String = licenseImportPath
  def getHealthcheckPath(): String = healthcheckPath
  def getProcessDbConnectionPath(): String = processDbConnectionPath
  def getInternalStoreCustomPropertiesPath(): String = internalStoreCustomPropertiesPath

}
