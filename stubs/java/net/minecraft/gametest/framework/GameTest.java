// Stand-in for Minecraft's GameTest annotation: marks a static game test method.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template */
    String m_177046_() default "";

    /** batch */
    String m_177043_() default "defaultBatch";
}
