/*
 * Runs every risk against each user that a UserIterator supplies and hands each violation found to
 * the registered ViolationListeners. startAnalysis drives the loop, and listeners must be added
 * before it is called. For each user with roles, it counts and collects that user's violations and
 * stores them in storedViolations. It checks memory before the loop and again after each user, and
 * on a shortage it stops early and sets partial and lowMemory. close then logs the counts and
 * timing and closes the listeners still registered.
 */
package ac.analysis;

import ac.risk.Risk;

import cn.Log;
import cn.Memory;
import cn.SapUser;

import java.util.ArrayList;
import java.util.HashMap;

public class AnalyzeEngine {
    private final HashMap<String, Violation[]> storedViolations = new HashMap<>();
    private final Risk[] risks;
    private UserIterator userIterator;
    private int violationCount = 0;
    private final ArrayList<ViolationListener> listeners = new ArrayList<>();
    /**
     * Holds the construction time until close replaces it with the elapsed milliseconds, so the
     * reported duration is counted from construction, not from startAnalysis.
     */
    private long timecheck = System.currentTimeMillis();
    private int userCount = 0;
    private boolean partial = false;
    
    /**
     * Set together with partial, and only when the loop stops for lack of memory.
     */
    public boolean lowMemory = false;

    

    
    public AnalyzeEngine(Risk[] risks, UserIterator userIterator) {
        this.risks = risks;
        this.userIterator = userIterator;
    }

    public void addListener(ViolationListener listener) {
        listeners.add(listener);
    }

    
    public static void startAnalysis(AnalyzeEngine engine) {
        Log.log("Starting analysis with " + engine.userIterator.getTotal()+" users and " + engine.risks.length + " risks.");
        
        // Memory.ok is checked only once, before the first user; after each user Memory.ok4Excel
        // decides whether to go on.
        boolean MemOk = Memory.ok();
        
        while (engine.userIterator.hasNext() && MemOk ) {
            SapUser sapUser = engine.userIterator.nextUser();            
            
            // A user with no roles is logged and skipped: no risk is checked, nothing is stored
            // and neither counter changes.
            if( sapUser.getRoles().length <= 0 ){
                Log.log("Violations:\t "+engine.violationCount+" \t   0  \tviolations found in user\t " +sapUser.username + ". User had no roles.");
                continue;
            }
            
            int userViolations = 0;
            ArrayList<Violation> violations = new ArrayList<>();
            for (Risk risk : engine.risks) {
                Violation violation = risk.checkViolations(sapUser);
                if (violation != null) {
                    engine.distribute(violation);
                    engine.violationCount++;
                    userViolations++;
                    violations.add(violation);
                }
            }

            // Keyed by the user's hash. When roles come from RoleHandler.loadRoles, that hash is
            // the list of direct role ids, so users with the same roles share one key and the
            // later put replaces the earlier entry.
            if (!sapUser.isDummyUser()) { 
                engine.storedViolations.put(sapUser.hash, violations.toArray(new Violation[0]));
            }
            Log.log("Violations:\t "+engine.violationCount+" \t   "+userViolations+"  \tviolations found in user\t " +sapUser.username + ". User had " + sapUser.roles.length+" roles.");
            // userCount counts users with at least one violation, not users processed.
            if (userViolations > 0) {
                engine.userCount++;
            }
        
            MemOk = Memory.ok4Excel();
            
            // The current user's results are already distributed and stored before the break, so a
            // partial run still holds every user it finished.
            if( !MemOk ){
                Log.log( Memory.statement("Stopping analysis engine due to lack of memory."));
                engine.partial = true;
                engine.lowMemory = true;
                break;
            }
        }
        // getTotal is the iterator's figure, so after an early stop it can be larger than the
        // number of users actually read.
        Log.log(engine.userIterator.getTotal() + " users processed for analysis.");
        engine.close();
    }

    /**
     * A listener that returns false is closed at once, collected in dropped
     * and removed after the loop, because removing during the for-each would throw
     * ConcurrentModificationException.
     */
    private void distribute(Violation violation) {
        ArrayList<ViolationListener> dropped = new ArrayList<>(); 
        for (ViolationListener vl : listeners) {
            if( !vl.violationFound(violation) ){
                vl.close();
                dropped.add(vl);
            }
        }
        if( dropped.size() > 0 ){
            listeners.removeAll(dropped);
        }
    }

    private void close() {
        timecheck = System.currentTimeMillis() - timecheck;
        // Integer division guarded against a zero total; for example, 5000 ms over 250 users
        // averages 20 ms, and 0 users gives 0.
        long average = userIterator.getTotal() > 0 ? timecheck / userIterator.getTotal() : 0;
        Log.log("Analysis found " + violationCount + " violations in " + userCount+" users while analysing " + userIterator.getTotal()+" users.");
        Log.log("Analysis took "+timecheck+" ms, averaging to "+average+" ms per user.");
        
        Log.log("Closing listeners.");
        // Listeners dropped in distribute were already closed there and removed, so each listener
        // is closed once.
        for( ViolationListener vl : listeners ){
            vl.close();
        }

        Log.log("Engine done.");
    }

    public boolean isPartial() {
        return partial;
    }
}
