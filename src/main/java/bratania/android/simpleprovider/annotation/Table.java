package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table contract: a nested type of a provider whose {@link Column} fields are the
 * table's columns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * @return the table name.
     */
    String name();

    /**
     * @return the default sort order, used when a query gives none; empty for none.
     */
    String defaultSortOrder() default "";
}
