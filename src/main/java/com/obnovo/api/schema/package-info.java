@NullMarked
package com.obnovo.api.schema;

import org.jspecify.annotations.NullMarked;
