/*
 * Returns a new random (version 4) UUID in its standard 36-character text form.
 */
package percy.utilities.id_allocator;

import java.util.UUID;

public class CUniqueIdGenerator 
{ 
  public static String Generate_id() 
  { 
	  		  
    UUID id = UUID.randomUUID(); 
     
    return id.toString(); 
  } 
}
