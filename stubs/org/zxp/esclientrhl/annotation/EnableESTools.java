/*
 * Stand-in for esclientrhl's annotation, written for this project because the version its code was
 * written against can't be had. It imports only what the project relies on: the client and the
 * properties beans.
 */
package org.zxp.esclientrhl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.zxp.esclientrhl.config.ElasticsearchClientConfig;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(ElasticsearchClientConfig.class)
public @interface EnableESTools {
}
