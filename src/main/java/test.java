/*
 * With arguments, prints the parsed arguments, the database string and the number of um_user rows,
 * then closes database and log and exits 0; without arguments, it exits 1.
 */
import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

public class test {

  public static void main(String[] args) {    
    if( args.length > 0 ){
      Arguments myArgs = Arguments.handle(args);
      myArgs.printString();
      
      
      System.out.println(Config.getDBstring());
      int userCount = DB.getCount("SELECT COUNT(id) FROM um_user;");
      System.out.println("Number of users in DB: " + userCount);
    
      DB.close();
      Log.close();
      System.exit(0);
    }
    else { //Started without arguments
      System.out.println("CANNOT RUN WITHOUT ARGUMENTS!");
      System.exit(1);
    }
  }
}
