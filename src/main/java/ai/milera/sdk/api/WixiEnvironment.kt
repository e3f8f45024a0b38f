/*
 * Lists the backend environments the SDK can target, each pairing a host and path prefix with an
 * array of certificate hash strings.
 */
package ai.milera.sdk.api

/**
 * url carries no scheme, and certHashes may hold one entry, several entries or none, so code that
 * reads it must handle an empty array.
 */
enum class WixiEnvironment(val url:String,val certHashes: Array<String>) {
    CatalinaProd("prod.alpha-api.example/", arrayOf("xNUO4FZ9DErXK+TRruSm4TISG4VvFKn1JEG46j+aD0E=")),
    CatalinaDev("dev.alpha-api.example/", arrayOf("0fny/l+nq2IofFvtkHB/aa0UaEnT/D5Bugmoj5W5634=")),
    CatalinaQa("qa.alpha-api.example/", arrayOf("A5AaqpU/RTw3JLTDq5bsc4VpM5jF50VRyDrhl2zegKY=")),
    CatalinaStg("stg.alpha-api.example/", arrayOf("AMZMOCTBJf2Dgf8XaqsvzrnFVm1PapT/qhDvazhzAys=")),
    CatalinaTst("tst.alpha-api.example/", arrayOf("4WGRCOLCNyaG4LzBylXRAfVfSUiTbfCqXnRBCsQCX3s=")),
    /**
     * Each Renratro entry carries three hashes rather than one.
     */
    RenratroDev("dev.beta-insights.example/"
        , arrayOf("arTRhFTJWifyax/6jUBhuyHtLqqmabR0lxN+VjzGuGg=",
            "vNYM8ICUiA9DqM/VuiyjSk5ceQ8VeCxiQISQ9d9adLM=",
            "8LZnr8fYWxi2MdPNtpB5a1VvI5kZG9hBjreEelultMM=")),
    RenratroQa("qa.beta-insights.example/"
        , arrayOf("GaS6Fbq/nEEoCwsLN4tGw/kg0DFeXH7lTUqcRuJGOpQ=",
            "4Piw1D0sVClDKQnfGtEWzvWZdh8jr3ZIigwDJb7sDUM=",
            "wBiWyTJOX59gBztz8NDvbfQFbsndSyh5vxyPS2lZfSA=")),
    RenratroStaging("stg.beta-insights.example/"
        , arrayOf("YQWqyMU4Xbb4j1fT+3KhZr7IhMfV3XFvzALSklbV0rQ=",
            "Jea6zj13gZ+9gAIwP6nT8360brA+9LTQ8Sj86evvvuM=",
            "1rhxrt6xiEeRIabQ+iTtBIXMSg2nDrJmBPaoQtk48N0=")),
    RenratroProd("prod.beta-insights.example/"
        , arrayOf("ZGwH+zLnwGGTRcK8icho1iiL0bQVyLo2NCCxtFAWmQ4=",
            "shHoCWVQkJr9GkHdKvjayVHsGk9/mUz4jG1GoipHrfE=",
            "YAb4r49DfQwAvSEZtErf0uQJwk2+GiLW/MnigD2ktDA="))
    ,
    /**
     * The KDDI entries pass empty hash arrays.
     */
    KDDIDev("dev.gamma-api.example/", arrayOf()),
    KDDISQA("sqa.gamma-api.example/", arrayOf()),
    KDDIUAT("uat.gamma-api.example/", arrayOf()),
    KDDISTG("stg.gamma-api.example", arrayOf()),
    KDDIProd("prod.delta-app.example/", arrayOf())
}
