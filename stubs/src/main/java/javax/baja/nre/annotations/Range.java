// Stand-in for the station framework's slot annotation (source only): the slots themselves are the
// public static final Property/Action/Topic fields that the annotated class declares.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface Range
{
  String value();
  int ordinal();
}
