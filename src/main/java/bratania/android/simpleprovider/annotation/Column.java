package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code public static final String} field of a table contract as a column; the field's
 * value is the column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        INTEGER,
        TEXT
    }

    /**
     * @return the column type.
     */
    Type type();

    /**
     * @return {@code true} for the primary key.
     */
    boolean primaryKey() default false;

    /**
     * @return {@code true} for NOT NULL.
     */
    boolean notNull() default false;

    /**
     * @return {@code true} if the column has a default value, {@link #defaultValue()}.
     */
    boolean hasDefault() default false;

    /**
     * @return the default value, used when {@link #hasDefault()} is {@code true}.
     */
    long defaultValue() default 0;

    /**
     * @return {@code true} for UNIQUE.
     */
    boolean unique() default false;
}
