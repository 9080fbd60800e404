// Stand-in for the station framework's Drivers container.
package javax.baja.driver;

import javax.baja.sys.BComponent;

public class BDriverContainer extends BComponent
{
}
