package example.testng;

import org.testng.IAlterSuiteListener;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The testng-rerun execution's suite lists its classes by name (testng-engine hands TestNG the classes
 * in no fixed order), so the test orchestration request lists DriverTest before PassFailTest.
 */
public class ClassesByName implements IAlterSuiteListener {

    @Override
    public void alter(List<XmlSuite> suites) {
        for (XmlSuite suite : suites) {
            for (XmlTest test : suite.getTests()) {
                // Sorts a new list and sets it back, so the suite's own list is not modified in
                // place.
                List<XmlClass> classes = new ArrayList<>(test.getXmlClasses());
                // By fully qualified name: example.testng.DriverTest sorts before
                // example.testng.PassFailTest.
                classes.sort(Comparator.comparing(XmlClass::getName));
                test.setXmlClasses(classes);
            }
        }
    }
}
