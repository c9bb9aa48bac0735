/*
 * Work that receives item vectors through process and completes in finish; both may throw.
 */
package unnamed;

import java.util.Vector;

public interface Task {
   void process(Vector items) throws Exception;

   void finish() throws Exception;
}
