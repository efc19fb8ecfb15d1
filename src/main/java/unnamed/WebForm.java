package unnamed;

public interface WebForm {
}
