package com.pelvilio.drm.common;

/**
 * Available environments
 */
public enum Environment {
    /**
     * Working envs
     */
    pro,
    /**
     * Constant names are lowercase, so valueOf needs lowercase input. pro, above, is BaseConfig's
     * default environment.
     */
    pre,
    dev,

    formacion,
    test,
    uat
}
