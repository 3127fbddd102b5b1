/*
 * Its main method only exits with status 1.
 */
package debug;

public class FileOrientedDatabaseManagerTest {
  public FileOrientedDatabaseManagerTest() {
  }
  public static void main(String[] args){
    System.exit(1);
  }
}
