package example.mistakes;

/** Started by check-mistakes.sh with the agent attached; never reached when the agent stops the run. */
public class Hello {
    public static void main(String[] args) {
        // Reaching this line means the agent did not stop the run.
        System.out.println("hello: the agent let the program run");
    }
}
