// Stand-in for the station framework's Services container.
package javax.baja.util;

import javax.baja.sys.BComponent;

public class BServiceContainer extends BComponent
{
}
