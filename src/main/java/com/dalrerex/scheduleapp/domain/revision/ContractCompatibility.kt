package com.dalrerex.scheduleapp.domain.revision

/**
 * Version-compatibility checks for the handoff contract. Pure string/set comparisons, no parsing.
 */
object ContractCompatibility {
    const val MANIFEST_SCHEMA_NAME: String = "scheduleapp-revision-manifest"

    /**
     * Exact membership, not a range, so any other version string is rejected, even a nearby one.
     */
    val SUPPORTED_MANIFEST_SCHEMA_VERSIONS: Set<String> = setOf("1.0.0")
    val SUPPORTED_PREPARED_DATA_SCHEMA_VERSIONS: Set<String> = setOf("1.1.0")

    /**
     * Name and version must both match; a supported version under another schema name fails.
     */
    fun isManifestSchemaSupported(schema: ManifestSchemaIdDto): Boolean =
        schema.name == MANIFEST_SCHEMA_NAME && schema.version in SUPPORTED_MANIFEST_SCHEMA_VERSIONS

    /**
     * Explicit supported-version-set comparison of the contract's nested `prepared_data_schema` version, not a
     * loose string match.
     */
    fun isPreparedDataSchemaSupported(contract: ManifestContractDto): Boolean =
        contract.prepared_data_schema.version in SUPPORTED_PREPARED_DATA_SCHEMA_VERSIONS
}
