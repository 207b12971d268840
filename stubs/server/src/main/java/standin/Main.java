/* Stand-in for the Minecraft server: entry point of the console server (see STANDIN notes in the README). */
package standin;

public final class Main {
    public static void main(String[] args) {
    }
}
