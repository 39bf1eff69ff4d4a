/*
 * With at least one argument, starts the log from the first argument, closes database and log, and
 * exits 0; without one, exits 1.
 */
import cn.DB;
import cn.Log;

public class ACrunAnalysis {

  public static void main(String[] args) {
    if( args.length > 0 ) {

      Log.createLog(args[0]);
      DB.close();
      Log.close();
      System.exit(0);
    }
    else {
      System.out.println("CANNOT RUN WITHOUT ARGUMENTS!");
      System.exit(1);
    }
  }

}
