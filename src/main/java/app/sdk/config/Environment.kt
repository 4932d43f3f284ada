package app.sdk.config

/** The gateway environment that the library's caller picks. */
enum class Environment { PRODUCTION, UAT_SIMULATOR, STAGE, STAGE_SIMULATOR }
