package com.pelbetix.lib.jsonrpc2;

import com.pelbetix.lib.std.Optional;

/**
 * An object that can provide its own JSON string.
 * Implementations may cache the result, as it can be expensive to construct.
 */
interface JSONSerializable {

    /**
     * An empty result means the object cannot be rendered. Client then throws
     * IllegalArgumentException.
     */
    Optional<String> toJSONString();

}
