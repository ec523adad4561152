/*
 * Grows a PersonList with generated persons for debugging. addRandomPersons runs 100 rounds. Each
 * round picks an existing person by weighted random choice, favouring people with few siblings and
 * half-siblings. It then picks one weighted action for that person: create a missing parent, a
 * full sibling, a half sibling with one new parent, a child, or nothing. Actions are wrapped as
 * ActionListeners and run directly with a null event. Weights shrink as the relevant count grows,
 * so families stay small.
 */
package familytree.data.debug;

import familytree.data.Person;
import familytree.data.Person.Gender;
import familytree.data.PersonList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class RandomPersonGenerator {
    /**
     * Holds one weighted option for findRandomData: either a person to expand or an action to run.
     * actionName appears only in toString.
     */
    private static class Data {
        public int weight;
        public Person person;
        public String actionName;
        public ActionListener actionListener;

        @Override
        public String toString() {
            return weight + ", " + person + ", action: " + actionName;
        }
    }

    public static void addRandomPersons(PersonList personList) {
        // Seeds an empty list with one person so the first round has someone to pick.
        if (personList.size() == 0)
            createPerson(personList);
        for (int i = 0; i < 100; i++) {

            List<Data> datas = new ArrayList<>();
            for (Person person : personList) {
                Data data = new Data();
                datas.add(data);
                data.person = person;

                List personRelations = person.getSiblingsAndHalfSiblings();
                // The weight is 1000 minus the fourth power of the sibling and half-sibling count.
                // A count of 0 gives 1000, 3 gives 919, 5 gives 375, and 6 or more gives 0, so
                // that person is never picked.
                data.weight = Math.max(0, 1000 - personRelations.size() * personRelations.size() * personRelations.size()  * personRelations.size());
            }
            Data data = findRandomData(datas);
            addRandomPersons(personList, data.person);
        }
    }

    private static void addRandomPersons(PersonList personList, Person person) {
        List<Data> datas = new ArrayList<>();

        // Each missing parent gets a fixed weight of 1000. The new parent's gender is then forced,
        // overriding the random one from createPerson.
        if (person.getMother() == null) {
            Data data = new Data();
            datas.add(data);
            data.weight = 1000;
            data.actionName = "Create mother";
            data.actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Person newPerson = createPerson(personList);
                    newPerson.setGender(Gender.FEMALE);
                    person.setMother(newPerson);
                }
            };
        }
        if (person.getFather() == null) {
            Data data = new Data();
            datas.add(data);
            data.weight = 1000;
            data.actionName = "Create father";
            data.actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Person newPerson = createPerson(personList);
                    newPerson.setGender(Gender.MALE);
                    person.setFather(newPerson);
                }
            };
        }

        // A full sibling needs at least one parent to copy. Its weight is 500 minus the cube of
        // the sibling count, so 7 siblings give 157 and 8 or more give 0.
        if (person.getMother()!= null || person.getFather()!= null) {
            Data data = new Data();
            datas.add(data);
            List sibilings = person.getSiblings();
            data.weight = Math.max(0, 500 - sibilings.size() * sibilings.size()  * sibilings.size());
            data.actionName = "Create sibling";
            data.actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Person newPerson = createPerson(personList);
                    newPerson.setMother(person.getMother());
                    newPerson.setFather(person.getFather());
                }
            };
        }

        if (person.getMother()!= null || person.getFather()!= null) {
            Data data = new Data();
            datas.add(data);
            List sibilings = person.getSiblings();
            // Half siblings are rarer: the weight is 50 minus the cube of the sibling count, so 3
            // siblings give 23 and 4 or more give 0.
            data.weight = Math.max(0, 50 - sibilings.size() * sibilings.size()  * sibilings.size());
            data.actionName = "Create sibling new parent";
            data.actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Person newPerson = createPerson(personList);

                    // Coin flip: either keep the mother and create a new father, or create a new
                    // mother and keep the father.
                    if ((int)(Math.random() * 2) < 1) {
                        newPerson.setMother(person.getMother());

                        Person newFather = createPerson(personList);
                        newFather.setGender(Gender.MALE);
                        newPerson.setFather(newFather);
                    }
                    else {
                        Person newMother = createPerson(personList);
                        newMother.setGender(Gender.FEMALE);
                        newPerson.setMother(newMother);

                        newPerson.setFather(person.getFather());
                    }
                }
            };
        }
        // The child weight is 1000 minus the fourth power of the child count, and null children
        // count as 0.
        Data data = new Data();
        datas.add(data);
        final List children = person.getChildren();
        int childCount = 0;
        if (children != null)
            childCount = children.size(); 
        data.weight = Math.max(0, 1000 - childCount * childCount * childCount * childCount);
        data.actionName = "Create child";
        data.actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Person newPerson = createPerson(personList);
                // With existing children, the new child copies the first child's parents and joins
                // that family. Otherwise a person of any gender other than MALE becomes the mother
                // and is set to FEMALE, and a male becomes the father.
                if (children != null && children.size() > 0) {
                    Person child = ((Person)children.get(0));
                    newPerson.setMother(child.getMother());
                    newPerson.setFather(child.getFather());
                }
                else if (person.getGender() != Gender.MALE) {
                    newPerson.setMother(person);
                    person.setGender(Gender.FEMALE);
                }
                else {
                    newPerson.setFather(person);
                }
            }
        };

        // Adds a no-op option with weight 10 and no action, so a round can leave the tree
        // unchanged. data2 is then reused to hold the chosen option.
        Data data2 = new Data();
        datas.add(data2);
        data2.weight = 10;
        data2 = findRandomData(datas);

        // The no-op's weight keeps the total above zero, so an option is always found. Only the
        // no-op lacks a listener.
        if (data2.actionListener != null)
            data2.actionListener.actionPerformed(null);
    }

    private static Person createPerson(PersonList personList) {
        Person newPerson = new Person();
        personList.add(newPerson);
        // The person is added before it is named, so its first name is the list size after adding;
        // the third person, for example, is named "3". Its gender is a 50/50 coin flip.
        newPerson.setFirstName("" + personList.size());
        if ((int)(Math.random() * 2) < 1) {
            newPerson.setGender(Gender.FEMALE);
        }
        else {
            newPerson.setGender(Gender.MALE);
        }
        return newPerson;
    }

    private static Data findRandomData(List<Data> datas) {
        int dataSum = sumData(datas);
        // Draws an integer in [0, sum), so each option is chosen with probability weight/sum.
        int dataIndex = (int) (Math.random() * dataSum);
        return findData(datas, dataIndex);
    }

    private static int sumData(List<Data> datas) {
        int sum = 0;
        for (Data data : datas) {
            sum += data.weight;
        }
        return sum;
    }

    private static Data findData(List<Data> datas, int dataIndex) {
        int sum = 0;
        for (Data data : datas) {
            sum += data.weight;
            // Returns the first option whose running total exceeds dataIndex. For weights 1000 and
            // 10 with index 1003, the second option is returned. Zero-weight options are never
            // returned.
            if (sum > dataIndex)
                return data;
        }
        // Reached only when dataIndex is not below the total weight, for example when every weight
        // is 0.
        return null;
    }
}
